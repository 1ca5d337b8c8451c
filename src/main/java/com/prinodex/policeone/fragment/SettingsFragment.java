/*
 * Shows a notification switch whose checked state is the inverse of the stored notification
 * status. The status is read when the view is built, and every change writes the inverse back
 * through UserInfo. PreferencesFragment calls its lifecycle methods directly, so onAttach supplies
 * the context and onCreateView must run before onActivityCreated.
 */
package com.prinodex.policeone.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.appscumen.example.MySwitch;
import com.prinodex.policeone.R;
import com.prinodex.policeone.data.UserInfo;

public class SettingsFragment  extends Fragment implements CompoundButton.OnCheckedChangeListener{
    /**
     * Set in onAttach. It is used both to read and to store the notification status.
     */
    private Context mContext;
    /**
     * onActivityCreated finds the switch through this field, not through getView().
     */
    private View mMainView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings, container, false);
        return mMainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MySwitch notificationsSwitch = mMainView.findViewById(R.id.notifications_switch);

        notificationsSwitch.setOnCheckedChangeListener(this);
        boolean switchStatus = UserInfo.getNotificationStatus(mContext);
        Log.v("Notification_Status", String.valueOf(switchStatus));

        // the switch shows the inverse of the stored status
        notificationsSwitch.setChecked(!switchStatus);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // the stored status is the inverse of the switch state
        UserInfo.storeNotificationStatus(mContext, !isChecked);
    }
}
