package jp.branotix.nobapp.soundanalyzer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

/**
 * A ListPreference whose items can carry an icon, a checked and an enabled state, and whose
 * widget (the lock icon) can be shown or hidden.
 */
public class AdvancedListPreference extends ListPreference implements VisibilityListener {

    /** The state of each item of the list, by index. */
    public interface ItemStateProvider {
        Drawable getIcon(int index);

        boolean isChecked(int index);

        boolean isEnabled(int index);
    }

    /** Items as the preference holds them: no icon, the stored value checked, all enabled. */
    public static class PreferenceStateProvider implements ItemStateProvider {
        private final ListPreference preference;

        public PreferenceStateProvider(ListPreference preference) {
            this.preference = preference;
        }

        @Override
        public Drawable getIcon(int index) {
            return null;
        }

        @Override
        public boolean isChecked(int index) {
            // Compares as strings; with no value stored, no item is checked. index must be a valid
            // index of getEntryValues().
            return preference.getEntryValues()[index].toString().equals(preference.getValue());
        }

        @Override
        public boolean isEnabled(int index) {
            return true;
        }
    }

    /** The list the dialog shows: each entry with its icon, checked and enabled state. */
    public static class ItemAdapter extends ArrayAdapter<CharSequence> {
        private final ItemStateProvider provider;

        public ItemAdapter(Context context, CharSequence[] entries, ItemStateProvider provider) {
            super(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, entries);
            this.provider = provider;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView reuses convertView, so icon, checked and enabled state are set again
            // on every call. The text1 of simple_list_item_single_choice is a CheckedTextView.
            final CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
            view.setCompoundDrawablesWithIntrinsicBounds(provider.getIcon(position), null, null, null);
            view.setChecked(provider.isChecked(position));
            view.setEnabled(provider.isEnabled(position));
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // A disabled item cannot be clicked in the list; it is not just greyed.
            return provider.isEnabled(position);
        }
    }

    /**
     * Items carry the preference's own state until setItemStateProvider replaces the provider.
     */
    private ItemStateProvider itemStateProvider = new PreferenceStateProvider(this);
    private boolean widgetVisible = false;

    public AdvancedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemStateProvider getItemStateProvider() {
        return itemStateProvider;
    }

    public void setItemStateProvider(ItemStateProvider provider) {
        this.itemStateProvider = provider;
        // The icon beside the preference comes from the provider, so it is fetched again from the
        // new one.
        refreshIcon();
    }

    /** Shows the provider's icon of the chosen entry beside the preference. */
    public void refreshIcon() {
        // findIndexOfValue gives -1 when the value is not among the entries or none is stored; the
        // icon is then cleared.
        final int index = findIndexOfValue(getValue());
        setIcon(index < 0 ? null : itemStateProvider.getIcon(index));
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // notifyChanged rebinds the view, so onBindViewHolder shows or hides the widget frame.
        widgetVisible = visible;
        notifyChanged();
    }

    /** While the lock icon shows, a click goes only to the click listener, not to the list. */
    @Override
    protected void onClick() {
        if (!widgetVisible) {
            super.onClick();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final View widget = holder.findViewById(android.R.id.widget_frame);
        // A layout without a widget frame has nothing to show or hide.
        if (widget != null) {
            widget.setVisibility(widgetVisible ? View.VISIBLE : View.GONE);
        }
    }
}
