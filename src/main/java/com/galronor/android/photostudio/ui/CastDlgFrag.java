/*
 * Shows a dialog that lists cast renderers with the current one checked. A Disconnect button is
 * visible only when a renderer is current. create() sets the list, the current renderer and the
 * listener before the dialog is built. Tapping a device or Disconnect calls the CastListener and
 * then dismisses. updateDevices swaps in a new list while the dialog is showing: it dismisses on
 * an empty list and forgets the current renderer if the new list lacks it. Every dismissal is
 * passed on to the optional OnDismissListener.
 */
package com.galronor.android.photostudio.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.dlna.DlnaDevices.DeviceNode;

import java.util.List;

/**
 * Question dialog frag which allows user to select cast or disconnect from current device
 */
public class CastDlgFrag extends DialogFragment {

    public interface OnDismissListener {
        void onDismiss();
    }
    private OnDismissListener mOnDismissListener;

    public interface CastListener {
        void onDeviceChanged(DeviceNode deviceNode);
        void onDisconnect();
    }

    private CastListener mCastListener;
    /**
     * Backs both the adapter and the click lookup, so a list view position is also an index into
     * this list.
     */
    private List<DeviceNode> mAvailableRenderers;
    private DeviceNode mCurRenderer;
    private ListView mDeviceListView;
    private Button mDisconnectButton;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // indexOf compares with equals(), so the current renderer is found in a fresh list only if
        // DeviceNode equality matches it.
        int curIndex;
        if (mCurRenderer != null) {
            curIndex = mAvailableRenderers.indexOf(mCurRenderer);
        }
        else {
            curIndex = -1;
        }

        final Activity activity = getActivity();

        View top = activity.getLayoutInflater().inflate(R.layout.cast_dialog, null);
        mDeviceListView = (ListView)top.findViewById(R.id.cast_list);
        mDeviceListView.setAdapter(new DeviceAdapter());
        // With no current renderer, or one missing from the list, nothing is checked.
        if (curIndex != -1) {
            mDeviceListView.setItemChecked(curIndex, true);
        }
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int idx, long l) {
                // The listener may be null if create() was given null; the dialog still dismisses.
                if (mCastListener != null) {
                    mCastListener.onDeviceChanged(mAvailableRenderers.get(idx));
                }
                dismiss();
            }
        });
        mDisconnectButton = (Button)top.findViewById(R.id.cast_disconnect);
        mDisconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCastListener != null) {
                    mCastListener.onDisconnect();
                }
                dismiss();
            }
        });
        // Disconnect only makes sense while a renderer is current.
        mDisconnectButton.setVisibility(mCurRenderer != null ? View.VISIBLE : View.GONE);

        Dialog dlg = new Dialog(activity);
        dlg.setTitle(R.string.viewer_cast_dlg_title);
        dlg.setContentView(top);

        return dlg;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismissal path: item tap, Disconnect, updateDevices with an empty list,
        // or the user closing the dialog.
        super.onDismiss(dialog);
        if (mOnDismissListener != null)
            mOnDismissListener.onDismiss();
    }


    public void updateDevices(List<DeviceNode> devices) {
        // An empty list dismisses before any field changes, so the old list and current renderer
        // stay as they were.
        if (devices.isEmpty()) {
            dismiss();
            return;
        }

        mAvailableRenderers = devices;
        // A new adapter is needed because DeviceAdapter binds to mAvailableRenderers when it is
        // constructed. Setting the adapter clears check state, so it is re-applied below.
        mDeviceListView.setAdapter(new DeviceAdapter());

        int curIndex = mCurRenderer != null
                ? mAvailableRenderers.indexOf(mCurRenderer)
                : -1;

        if (curIndex != -1) {
            mDeviceListView.setItemChecked(curIndex, true);
        }
        else {
            // The vanished renderer is forgotten silently: the CastListener is not told.
            mCurRenderer = null;
            mDisconnectButton.setVisibility(View.GONE);
        }
    }

    public void setOnDismissListener(OnDismissListener l) {
        mOnDismissListener = l;
    }

    /**
     * Fields are set directly instead of through arguments, so they exist only on this instance.
     */
    public static CastDlgFrag create(List<DeviceNode> renderers, DeviceNode curRenderer, CastListener listener) {
        CastDlgFrag frag = new CastDlgFrag();
        frag.mAvailableRenderers = renderers;
        frag.mCurRenderer = curRenderer;
        frag.mCastListener = listener;
        return frag;
    }


    // Keeps a retained dialog from being dismissed when its view is destroyed
    @Override public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }


    /**
     * The single-choice system layout draws the radio mark that setItemChecked turns on.
     */
    private class DeviceAdapter extends ArrayAdapter<DeviceNode> {

        DeviceAdapter() {
            super(CastDlgFrag.this.getActivity(), android.R.layout.simple_list_item_single_choice,
                    android.R.id.text1, mAvailableRenderers);
        }

        @Override
        public View getView(int position, View reuse, ViewGroup parent) {
            // Positions past the end of mAvailableRenderers get the superclass view without the
            // name override.
            if (position >= mAvailableRenderers.size()) {
                return super.getView(position, reuse, parent);
            }

            View vItem = super.getView(position, reuse, parent);
            DeviceNode device = mAvailableRenderers.get(position);
            TextView tvName = (TextView) vItem.findViewById(android.R.id.text1);
            // Replaces ArrayAdapter's default toString() text with the device's name field.
            tvName.setText(device.name);
            return vItem;
        }
    }
}
