package kr.co.fensaza.stub;

// Stand-in for Google Play services on the phone (package com.google.android.gms), the parts the app's
// Firebase libraries call: its token service, bound with the action com.google.android.c2dm.intent.REGISTER
// and spoken to with Messenger messages (a token request gives the app's FCM registration token, made here
// for the asking package, its Firebase installation, its sender and this device; a message receipt is
// acknowledged), and the delivery of push messages: deliver(...) hands a message sent to a token to the app
// it was made for, as a c2dm RECEIVE broadcast to the app's package.

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public final class GooglePlayServices {
    private GooglePlayServices() {
    }

    static final String PACKAGE = "com.google.android.gms";
    private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String SEND_PERMISSION = "com.google.android.c2dm.permission.SEND";

    /** Tokens made on this phone: token -> {package, sender}. */
    public static final Map<String, String[]> tokens = new ConcurrentHashMap<>();

    private static Application phone;

    /** Installs the package and its token service. */
    static void install(Application app) {
        phone = app;
        tokens.clear();
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        PackageInfo gms = StubHost.systemApp(PACKAGE, "24.26.32", 242632038);
        gms.requestedPermissions = new String[]{SEND_PERMISSION};
        gms.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        pm.installPackage(gms);
        ComponentName service = new ComponentName(PACKAGE, "com.google.android.gms.gcm.GcmService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(REGISTER));
        Messenger tokenService = new Messenger(new Handler(Looper.getMainLooper(), GooglePlayServices::answer));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(REGISTER).setPackage(PACKAGE), service, tokenService.getBinder());
    }

    /** A request from an app: what 1 asks for a token, what 2 is the receipt of a delivered message. */
    private static boolean answer(Message request) {
        Bundle sent = request.getData(), reply = new Bundle();
        if (request.what == 1) {
            Bundle ask = sent.getBundle("data"), result = new Bundle();
            result.putString("registration_id", token(sent.getString("pkg"), ask.getString("appid"), ask.getString("sender")));
            reply.putBundle("data", result);
        } else if (request.what == 2) {
            reply.putBoolean("ack", true);
        } else {
            reply.putBoolean("unsupported", true);
        }
        Message answer = Message.obtain();
        answer.arg1 = request.arg1;
        answer.setData(reply);
        try {
            request.replyTo.send(answer);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** The FCM registration token of an app's Firebase installation for a sender on this phone. */
    private static String token(String pkg, String fid, String sender) {
        String device = Settings.Secure.getString(phone.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((pkg + "|" + fid + "|" + sender + "|" + device).getBytes(StandardCharsets.UTF_8));
            String token = fid + ":APA91b" + Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            tokens.put(token, new String[]{pkg, sender});
            return token;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands a data message sent to the token to its app, as FCM delivers it; false for a token not made here. */
    public static boolean deliver(String token, Map<String, String> data) {
        String[] app = tokens.get(token);
        if (app == null) return false;
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app[0]);
        for (Map.Entry<String, String> e : data.entrySet()) message.putExtra(e.getKey(), e.getValue());
        message.putExtra("from", app[1]);
        message.putExtra("google.message_id", "0:" + System.currentTimeMillis() + "%" + UUID.randomUUID().toString().replace("-", ""));
        message.putExtra("google.sent_time", System.currentTimeMillis());
        message.putExtra("google.delivered_priority", "normal");
        phone.sendOrderedBroadcast(message, null);
        return true;
    }
}
