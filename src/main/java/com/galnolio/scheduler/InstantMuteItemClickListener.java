/*
 * Handles a choice in NotificationDialog's list for instant mute. Position 0 broadcasts
 * CLEAR_INSTANT to InstantMuteReceiver, position 1 broadcasts DISMISS_INSTANT, and position 2
 * opens the main activity. Each case finishes the dialog before acting. Any other position does
 * nothing.
 */
package com.galnolio.scheduler;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class InstantMuteItemClickListener implements AdapterView.OnItemClickListener
{
    final NotificationDialog dialog;
    final Context context;

    InstantMuteItemClickListener(NotificationDialog dialog, Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id)
    {
        // The explicit intent is built once, and each broadcast case only sets the action.
        // Position 2 does not use it.
        Intent intent = new Intent(context, InstantMuteReceiver.class);

        switch (position)
        {
            case 0:
                dialog.finish();
                intent.setAction("com.galnolio.scheduler.action.CLEAR_INSTANT");
                dialog.sendBroadcast(intent);
                break;

            case 1:
                dialog.finish();
                intent.setAction("com.galnolio.scheduler.action.DISMISS_INSTANT");
                dialog.sendBroadcast(intent);
                break;

            case 2:
                dialog.finish();
                dialog.startActivity(InstantMute.buildMainActivityIntent(context));
                break;
        }
    }
}
