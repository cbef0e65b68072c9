package com.lorlenix.khelo.bd.tour;

import androidx.appcompat.app.AppCompatActivity;

// The app's home screen, which is not in this source: the plainest activity that opens, so that the
// register screen can start it.
public class LorlenixHomeActivity extends AppCompatActivity {
}
