package se.brisatra.quizkampen;

import android.os.Bundle;
import android.widget.TextView;

import java.io.InputStream;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.de.premium.R;

/**
 * Activity with various credits
 */
public class CreditsActivity extends QkBackgroundActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credits);
		
		TextView creditText = (TextView)findViewById(R.id.creditText);
		
		creditText.setText(readCredits());
	}
	
    /**
     * Method for reading credits from text file
     * @return the credits text, or an empty string if it could not be read
     */
    private String readCredits() {
          StringBuffer sb = new StringBuffer();
          String str = null;
          
          try{
        	  InputStream myInputStream = getAssets().open("text/QKCredits.txt");
        	  int size =  myInputStream.available();
		
        	  byte[] buffer = new byte[size];
        	  myInputStream.read(buffer);
        	  myInputStream.close();
        	  str = new String (buffer);
          } catch (Exception e){
          }
          
          // add misc info
          if (str != null) {
        	  str = str.replace("$CREDITS$", this.getString(R.string.misc_settings_info));
        	  return str;
          } else {
        	  return "";
          }
    }
}
