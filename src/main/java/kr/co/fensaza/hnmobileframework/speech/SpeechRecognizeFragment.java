/*
 * A dialog fragment that runs Android's SpeechRecognizer without the system UI and hands the top
 * recognized phrase to a listener. Listening starts as soon as the fragment's activity is created.
 * The OK button stops it, and the recognizer then delivers results through the RecognitionListener
 * callbacks here. Either a result or an error dismisses the dialog, and onDestroy releases the
 * recognizer. The listener is the host context when it implements SpeechRecognizeListener, or
 * whatever the setter supplies.
 */
package kr.co.fensaza.hnmobileframework.speech;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.fensaza.hnmobileframework.R;

public class SpeechRecognizeFragment extends DialogFragment implements RecognitionListener {
    public static final String TAG_SPEECH_RECOGNIZE_FRAGMENT = "speechRecognizeFragment";
    public static final int REQ_CODE_SPEECH_INPUT = 1001;
    public static final int REQ_CODE_SPEECH_PERMISSION = 1002;

    private SpeechRecognizeListener mListener;
    private SpeechRecognizer mSpeech;

    private TextView tv_content;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface leaves mListener null, so results are
        // dropped unless setOnSpeechRecognizeListener is called.
        try{
            mListener = (SpeechRecognizeListener) context;
        }catch (ClassCastException e){
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_speech_recognize, container, false);

        Button btn_ok = (Button)view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptSpeechInputWithoutUI(false);
            }
        });

        tv_content = (TextView)view.findViewById(R.id.tv_content);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The guard stops a second onActivityCreated on the same fragment instance from creating
        // another recognizer or restarting listening.
        if (mSpeech == null) {
            mSpeech = SpeechRecognizer.createSpeechRecognizer(getContext());
            mSpeech.setRecognitionListener(this);

            // This runs after onCreateView, so tv_content is already bound when the prompt text is
            // set.
            promptSpeechInputWithoutUI(true);
        }
    }

    @Override
    public void onDestroy() {
        // mSpeech is null when the fragment is destroyed before onActivityCreated has run.
        if (mSpeech != null) {
            mSpeech.destroy();
        }
        super.onDestroy();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The feature must be requested before the window gets content, and DialogFragment adds
        // the view only after onCreateDialog returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onEndOfSpeech() {
    }

    /**
     * Any recognizer error code, including no match or a timeout, closes the dialog without
     * notifying the listener.
     */
    @Override
    public void onError(int error) {
        dismiss();
    }

    @Override
    public void onResults(Bundle results) {
        // Matches come ordered by confidence, so index 0 is the best guess. Up to 10 may arrive,
        // but only the first is passed on.
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        if (mListener != null && matches != null && matches.size() > 0) {
            mListener.onSpeechToText(matches.get(0));
        }

        dismiss();
    }

    /**
     * With true, this starts a free-form recognition in the device's default locale. With false,
     * it asks the recognizer to stop and finish with what it heard, which ends in onResults or
     * onError. In both cases mSpeech must already exist.
     */
    private void promptSpeechInputWithoutUI(boolean start) {
        if (start) {
            tv_content.setText("말씀해 주세요.");

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);

            mSpeech.startListening(intent);
        } else {
            mSpeech.stopListening();
        }
    }

    //OnSpeechRecognizeListener
    public void setOnSpeechRecognizeListener (SpeechRecognizeListener listener) {
        this.mListener = listener;
    }
    public interface SpeechRecognizeListener {
        void onSpeechToText(String text);
    }
}
