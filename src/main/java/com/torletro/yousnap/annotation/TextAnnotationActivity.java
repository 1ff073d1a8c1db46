package com.torletro.yousnap.annotation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torletro.yousnap.R;

/**
 * Edits the text memo of a page. The memo comes in and goes back in the extra "text_annotation";
 * done returns RESULT_OK with the text ("" when empty), back returns RESULT_CANCELED with no data.
 */
public class TextAnnotationActivity extends Activity implements View.OnClickListener {
    public static final String EXTRA_TEXT_ANNOTATION = "text_annotation";

    private EditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_annotation);

        mEditText = (EditText) findViewById(R.id.textAnnotationEdit);
        String text = getIntent().getStringExtra(EXTRA_TEXT_ANNOTATION);
        if (text != null) {
            mEditText.setText(text);
            mEditText.setSelection(text.length());
        }
        mEditText.requestFocus();

        findViewById(R.id.textAnnotationBack).setOnClickListener(this);
        findViewById(R.id.textAnnotationDone).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.textAnnotationDone) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_TEXT_ANNOTATION, mEditText.getText().toString()));
            finish();
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
