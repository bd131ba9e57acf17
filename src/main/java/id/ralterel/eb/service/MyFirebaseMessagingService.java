package id.ralterel.eb.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the server's push messages. The data key "action" names one of MainActivity's
 * broadcasts (requestReceived, ambulanTiba, ambulanSelesai, requestReject, monitorAmbulan,
 * alertWaiting), and every data entry goes along as a string extra. MainActivity's receiver is not
 * exported, so the broadcast is addressed to this app.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String action = data.get("action");
        if (action == null) {
            return;
        }
        Intent intent = new Intent(action).setPackage(getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        sendBroadcast(intent);
    }
}
