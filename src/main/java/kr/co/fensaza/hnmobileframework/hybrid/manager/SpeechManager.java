/*
 * Starts speech recognition for the web page, either through the system recognizer activity or
 * through a custom SpeechRecognizeFragment dialog, and returns the recognized text. addJob runs
 * each job on the UI thread, because both paths start an activity or show a fragment. The runnable
 * builds a reply Message in the shared msg field. A failure is sent at once, while a successful
 * start only stores the message. When the dialog later reports text through onSpeechToText, the
 * stored message gets that text as its response and is sent, so the callback depends on a
 * successful job having run first.
 */
package kr.co.fensaza.hnmobileframework.hybrid.manager;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Locale;

import kr.co.fensaza.hnmobileframework.speech.SpeechRecognizeFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechManager extends BaseManager implements SpeechRecognizeFragment.SpeechRecognizeListener {
    // ================================================================================================
    // Members
    // ================================================================================================
    private AppCompatActivity mActivity;
    /**
     * Holds the latest job's reply until the recognizer answers. Each new job overwrites it, so
     * only the most recent request receives the text.
     */
    public Message msg;

    // ================================================================================================
    // Constructors
    // ================================================================================================
    public SpeechManager(AppCompatActivity activity, WebView webView) {
        super(activity, webView);
        mActivity = activity;
    }

    // ================================================================================================
    // Public Methods
    // ================================================================================================
    @Override
    public void addJob(JSONObject jsonObject) {
        mActivity.runOnUiThread(new SpeechRunnable(jsonObject));
    }

    @Override
    public void onSpeechToText(String text) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The text is wrapped as {"sttMsg": text}, and that JSON string becomes the response.
            jsonObject.put("sttMsg", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String param = jsonObject.toString();

        // Reuses the bundle that already holds key_json_request, so the page can match the text to
        // its request. If no job has run yet, msg is null and this call throws.
        Bundle bundle = msg.getData();
        bundle.putString("key_response", param);
        msg.setData(bundle);
        sendMessage(msg);
    }

    // ================================================================================================
    // Private Methods
    // ================================================================================================
    /**
     * showing speech input dialog
     * */
    private boolean promptSpeechInput() {
        // Returns false only when no activity can handle the recognizer intent, after a toast
        // tells the user. The recognized text goes back to the activity under
        // REQ_CODE_SPEECH_INPUT, not to onSpeechToText.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                "말씀해 주세요.");
        try {
            mActivity.startActivityForResult(intent, SpeechRecognizeFragment.REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(mContext,
                    "음성 인식을 지원하지 않습니다.",
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it starts the permission
     * request, whose answer arrives later under REQ_CODE_SPEECH_PERMISSION, and returns false so
     * that the caller skips the dialog for this job.
     */
    private boolean requestPermissionAudio() {
        int resultAudio = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO);
        if (resultAudio != PackageManager.PERMISSION_GRANTED) {
            // 런타임에 추가 권한확인하기 - 현재 권한 요청하려는 권한에 대해 거부한적이 있는지 확인
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.RECORD_AUDIO)) {
                // 거부한적 있어서 따로 권한 승인이 필요하다고 설명해야 하는 상황
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECORD_AUDIO}, SpeechRecognizeFragment.REQ_CODE_SPEECH_PERMISSION);
            } else {
                // 거부한 적 없이 첫 권한 요청시 권한 요청하기
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECORD_AUDIO}, SpeechRecognizeFragment.REQ_CODE_SPEECH_PERMISSION);
            }
            return false;
        }
        return true;
    }

    // ================================================================================================
    // Internal or Helper Classes
    // ================================================================================================
    class SpeechRunnable implements  Runnable {
        private JSONObject json;

        private SpeechRunnable(JSONObject json) {
            this.json = json;
        }

        @Override
        public void run() {
            JSONException error = null;
            int what;
            try {
                String command = json.getString("command");

                if ("speechRecognize".equals(command)) {
                    what = promptSpeechInput() ? SUCCESS : FAIL;
                } else if ("speechRecognizeCustomUI".equals(command)) {
                    if (SpeechRecognizer.isRecognitionAvailable(mContext)) {
                        if (requestPermissionAudio()) {
                            SpeechRecognizeFragment dialog = new SpeechRecognizeFragment();
                            dialog.show(mActivity.getSupportFragmentManager(), "speechRecognizeFragment");
                            dialog.setOnSpeechRecognizeListener(SpeechManager.this);
                        }
                        // This is reported as SUCCESS even when a permission request was made
                        // instead of showing the dialog. The message is then stored, and it is
                        // sent only if onSpeechToText is called later.
                        what = SUCCESS;
                    } else {
                        Toast.makeText(mContext,
                                "음성인식을 사용할 수 없습니다. 디바이스를 확인해주세요.",
                                Toast.LENGTH_SHORT).show();
                        what = FAIL;
                    }
                } else {
                    // An unknown command fails with no exception attached.
                    what = FAIL;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                error = e;
                what = FAIL;
            }

            msg = new Message();
            msg.what = what;
            Bundle bundle = new Bundle();
            bundle.putString("key_json_request", json.toString());
            // A failed job is sent immediately. For an unknown command error is null, so
            // key_error_exception is written with a null value.
            if (error != null || what == FAIL) {
                bundle.putSerializable("key_error_exception", error);
                msg.setData(bundle);
                sendMessage(msg);
            } else {
                // On success nothing is sent here; the message waits in msg for onSpeechToText.
                msg.setData(bundle);
            }
        }
    }
}
