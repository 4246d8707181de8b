package com.zalvotec.Manager;

/**
 * The main screen started by another app to pick a file: the manifest routes the picking intents
 * here, and its drawer stays closed at start.
 */
public class ManagerActivityPopup extends ManagerActivity {
}
