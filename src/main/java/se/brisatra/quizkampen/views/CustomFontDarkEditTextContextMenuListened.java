/*
 * Adds hooks to the dark edit text so cut, copy and paste from the text context menu can be
 * handled by an outside listener, and tracks whether that menu is open. On API 11 and above the
 * selection action mode is suppressed, since its onCreateActionMode returns false. The open flag
 * is raised in onCreateContextMenu. It is lowered when the window regains focus or an action item
 * is clicked, so callers can poll isShowingActionMode.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Represents an extended edit text class that applies a pre-defined combination of stylings.
 * It also listens to context menu events and fires appropriate callbacks
 */
public class CustomFontDarkEditTextContextMenuListened extends CustomFontDarkEditText
{
    public interface OnContextMenuListener
    {
        /**
         * Each callback returns true when it has fully handled the action, which skips the default
         * cut, copy or paste.
         */
        boolean onTextCut();
        boolean onTextCopy();
        boolean onTextPaste();
    }

    /**
     * Set to true when the context menu is created, and back to false when the window regains
     * focus after the menu closes.
     */
    private boolean isShowingActionMode = false;
    private OnContextMenuListener mCallback;

    public CustomFontDarkEditTextContextMenuListened(@NonNull Context context)
    {
        this(context, null);
    }

    public CustomFontDarkEditTextContextMenuListened(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Returning false from onCreateActionMode stops the selection action mode from
            // starting.
            setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                @Override public void onDestroyActionMode(ActionMode mode) { }

                @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }

                @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }

                @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    isShowingActionMode = false;
                    return false;
                }
            });
        }
    }

    public boolean isShowingActionMode()
    {
        return isShowingActionMode;
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus returns to the window once the menu is dismissed, which marks the menu as closed.
        if(hasWindowFocus) {
            isShowingActionMode = false;
        }
    }

    @Override protected void onCreateContextMenu(@NonNull ContextMenu menu)
    {
        isShowingActionMode = true;
        super.onCreateContextMenu(menu);
    }

    @Override public boolean onTextContextMenuItem(int id) {
        boolean consumed = false;
        if(mCallback != null) {
            // Only cut, copy and paste reach the listener; every other id, and every id when no
            // listener is set, gets the default handling.
            switch (id) {
                case android.R.id.cut:
                    consumed = mCallback.onTextCut();
                    // The view is re-enabled after each listener call, whatever the listener
                    // returned.
                    setEnabled(true);
                    break;
                case android.R.id.copy:
                    consumed = mCallback.onTextCopy();
                    setEnabled(true);
                    break;
                case android.R.id.paste:
                    consumed = mCallback.onTextPaste();
                    setEnabled(true);
                    break;
                default:
                    break;
            }
        }
        // A false result from the listener still lets the default action run after it.
        return consumed ? true : super.onTextContextMenuItem(id);
    }

    public void setContextMenuListener(@Nullable OnContextMenuListener callback)
    {
        mCallback = callback;
    }
}
