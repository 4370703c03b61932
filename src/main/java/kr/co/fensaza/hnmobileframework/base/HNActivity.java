package kr.co.fensaza.hnmobileframework.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the framework. It keeps the application context in baseContext, which the
 * framework's managers read when they are built without a context.
 */
public class HNActivity extends AppCompatActivity {
    @SuppressLint("StaticFieldLeak")
    public static Context baseContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseContext = getApplicationContext();
    }
}
