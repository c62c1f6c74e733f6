/*
 * Empty final class holding no fields or methods.
 */
package jp.branotix.nobapp.soundanalyzer;

public final class Placeholder {}
