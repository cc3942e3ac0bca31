package com.evvito.mod_lucky_blocks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/** Shows the mod entry whose number MainActivity hands on in the "Mejkmkwzzomom" extra. */
public class UnoE8jjkmbActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uno);
        TextView textviewMod = findViewById(R.id.txtviUnoMdo);
        textviewMod.setText(getString(R.string.otejkmkwzzomdo) + " # " + getIntent().getStringExtra("Mejkmkwzzomom"));
    }
}
