/*
 * Stand-in for Google Play services, a device service that is not here (see README): it
 * installs the package that firebase-iid looks for and answers its token request broadcast with
 * a token made from the request's sender and instance id.
 */
package com.torraren.safex.andfcmpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public final class PlayServicesStub {

    public static void install(Application app) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 11000000; // below 12000000: the library asks by broadcast
        gms.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
        gms.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(gms);

        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent request) {
                Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
                answer.putExtra("registration_id", request.getStringExtra("kid")
                        + token(request.getStringExtra("sender"), request.getStringExtra("appid")));
                Message message = Message.obtain();
                message.obj = answer;
                try {
                    ((Messenger) request.getParcelableExtra("google.messenger")).send(message);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, new IntentFilter("com.google.iid.TOKEN_REQUEST"));
    }

    /** The token that the stand-in issues to instance appid for sender. */
    public static String token(String sender, String appid) {
        return appid + ":" + sender;
    }
}
