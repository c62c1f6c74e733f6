/*
 * Callback interface reporting a visibility change as one boolean, true when visible.
 */
package jp.branotix.nobapp.soundanalyzer;

public interface VisibilityListener {
    void onVisibilityChanged(boolean visible);
}
