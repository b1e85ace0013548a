/*
 * Reads the ability and the file paths from its intent and shows them as plain text, one item per
 * line.
 */
package com.pribevel.wechatrestore.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.TextView;

import com.pribevel.wechatrestore.constants.AbilityEnum;

import java.util.ArrayList;

/**
 * The conversion screen: it shows the ability and the files it was handed.
 */
public class ConvertFileSelectActivity extends AppCompatActivity {

    public static final String EXTRA_ABILITY = "ability";
    public static final String EXTRA_PATHS = "paths";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is absent this is null, and the text starts with "null".
        AbilityEnum ability = (AbilityEnum) getIntent().getSerializableExtra(EXTRA_ABILITY);
        ArrayList<String> paths = getIntent().getStringArrayListExtra(EXTRA_PATHS);

        TextView textView = new TextView(this);
        // For example, PDF_TO_WORD with two paths gives three lines: the ability name, then each
        // path.
        textView.setText(ability + "\n" + TextUtils.join("\n", paths));
        setContentView(textView);
    }
}
