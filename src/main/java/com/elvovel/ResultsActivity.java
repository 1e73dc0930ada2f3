package com.elvovel;

/**
 * Named only by FanscupActivity's screen checks; nothing starts it.
 */
public class ResultsActivity extends FanscupActivity {
}
