/*
 * Replaces the default editing behaviour of BaseInputConnection. Committed text, composing text
 * and deletes go straight to native engine calls, and Enter goes into the shared event queue
 * rather than into an editable buffer. Most of the other overrides only delegate to the base
 * class.
 */
package org.raltalix.dorian2;

import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

/**
 * Connects the Android soft keyboard with the user name input of the native game engine.
 */
public class GameInputConnection extends BaseInputConnection {
    public GameInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    @Override
    public boolean beginBatchEdit() {
        return super.beginBatchEdit();
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        return super.clearMetaKeyStates(states);
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        return super.commitCompletion(text);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {

        // The committed text goes to the engine whole and the base class is not called, so this
        // connection's own editable never holds it. Returning true reports success to the
        // keyboard.
        GameEngineInterface.nativeSetFullUserName(text.toString());
        return true;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {

        // Both lengths are ignored, so any delete-surrounding request results in exactly one
        // nativeBackupFullName call.
        GameEngineInterface.nativeBackupFullName();
        return true;
    }

    @Override
    public boolean endBatchEdit() {
        return super.endBatchEdit();
    }

    @Override
    public boolean finishComposingText() {
        return super.finishComposingText();
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        return super.getCursorCapsMode(reqModes);
    }

    @Override
    public Editable getEditable() {
        return super.getEditable();
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        return super.getExtractedText(request, flags);
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        return super.getSelectedText(flags);
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        // Like getTextBeforeCursor, this returns null, so the keyboard is told no text around the
        // cursor is available.
        return null;
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        return null;
    }

    @Override
    public boolean performContextMenuAction(int id) {
        return super.performContextMenuAction(id);
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        return super.performEditorAction(editorAction);
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        return super.performPrivateCommand(action, data);
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        return super.reportFullscreenMode(enabled);
    }


    /**
     * Static, so the delete toggle is shared by all connections and keeps its value when a new
     * connection is created.
     */
    static boolean deletedChar = false;

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        switch(event.getKeyCode())
        {
            // The key action is not checked. Over a run of DEL events, the first, third and fifth
            // each call nativeRemoveLastChar, while the second and fourth only reset the toggle.
            case KeyEvent.KEYCODE_DEL:
                //only every other delete key event removes a character.
                if(!deletedChar)
                {
                    deletedChar = true;
                    GameEngineInterface.nativeRemoveLastChar();
                }
                else
                    deletedChar = false;
                break;
            case KeyEvent.KEYCODE_ENTER:
            	// Runs on the UI thread, so the push takes the lock the GL thread drains under.
            	// Only the press is queued, not its release.
            	if(event.getAction() != KeyEvent.ACTION_DOWN) break;
            	synchronized(GameGLSurfaceView.mEventList) {
            	    GameGLSurfaceView.mEventList.pushKeyboardEvent(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER);
            	}
                break;
        }

        // Every key event is reported as handled, including keys that match neither case and are
        // dropped.
        return true;
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        return super.setComposingRegion(start, end);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {

        // Composing text goes to a different engine call from committed text, so text still being
        // composed and the final text take separate native paths.
        GameEngineInterface.nativeSetTempUserName(text.toString());
        return true;
    }

    @Override
    public boolean setSelection(int start, int end) {
        return super.setSelection(start, end);
    }

}
