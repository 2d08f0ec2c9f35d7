/*
 * An EditText that never holds a newline: the Enter key is swallowed, and a text watcher deletes
 * every '\n' that arrives any other way, such as by paste or setText.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class MultilineNoNewlineTextView extends EditText {
	
	public MultilineNoNewlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MultilineNoNewlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultilineNoNewlineTextView(Context context) {
        super(context);
        init();
    }
    
    
    private void init() {
		addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// After a delete, the next character shifts into index i, so i is not advanced;
				// "a\n\nb" becomes "ab" in one pass.
				int i = 0;
				while (i < s.length()) {
	                if (s.charAt(i) == '\n') {                    
	                    // Editing inside afterTextChanged re-enters this watcher; the loop rereads
	                    // s.length() on each turn, so removals made by the nested call are
	                    // accounted for.
	                    s.delete(i, i + 1);
	                    continue;
	                }
	                i++;
	            }
				
			}
		});
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consume the enter key so it never inserts a newline
    	if (keyCode ==  KeyEvent.KEYCODE_ENTER) { 
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
