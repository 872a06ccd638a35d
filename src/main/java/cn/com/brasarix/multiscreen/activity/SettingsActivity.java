/*
 * Settings screen built from the preferences XML. A text watcher on the nickname field strips
 * forbidden characters on every change and trims the text to ten characters. The nickname summary
 * shows the stored value; onResume sets it and registers the change listener, which keeps it
 * current until onPause removes the listener. The about, intro and feedback entries each open
 * another screen when clicked.
 */
package cn.com.brasarix.multiscreen.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import cn.com.brasarix.multiscreen.phone.R;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private EditTextPreference editTextPreference;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        addPreferencesFromResource(R.xml.preferences);
        
        MobclickAgent.onError(this);
      
        // 昵称输入框：过滤特殊字符并限制长度
        editTextPreference = (EditTextPreference) getPreferenceScreen().findPreference("nickname");
        final EditText field_nickname = editTextPreference.getEditText();
        field_nickname.addTextChangedListener(new TextWatcher() {
        	
        int textLength = 0;
        int selectionEnd = 0;
        int mMaxLenth = 10;// 最大长度
        
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// This value is replaced below by the length after filtering, which afterTextChanged
			// compares with the limit.
			textLength = before + count;
			String text = field_nickname.getText().toString();
			String str = stringFilter(text);
			if(!text.equals(str)){
				// Replacing the text re-enters this watcher with the cleaned string, where the
				// filter finds nothing to change, so the rewrite happens only once.
				field_nickname.setText(str);
			}
			// Moves the cursor back to the end after a possible setText, so typing continues at
			// the end.
			field_nickname.setSelection(field_nickname.length());
			textLength = field_nickname.length();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Cuts everything from the tenth character up to the cursor. Example: 12 characters
			// with the cursor at the end deletes positions 10 to 12, leaving 10.
			if(textLength > mMaxLenth){
				selectionEnd = field_nickname.getSelectionEnd();
				s.delete(mMaxLenth, selectionEnd);
				field_nickname.setText(s.toString());
			}
		}
	});

        PreferenceScreen about = (PreferenceScreen)findPreference("about");
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SettingsActivity.this,AboutActivity.class));
				return true;
			}
		});
        
        PreferenceScreen intro = (PreferenceScreen)findPreference("intro");
        intro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SettingsActivity.this,GuideActivity.class));
				return true;
			}
		});
        
        PreferenceScreen feedback = (PreferenceScreen)findPreference("feedback");
        feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new FeedbackAgent(SettingsActivity.this).startFeedbackActivity();
				return true;
			}
		});
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		editTextPreference.setSummary(getPreferenceScreen().getSharedPreferences().getString("nickname", getString(R.string.setting_nickname_summary)));
        // Registered here and unregistered in onPause, so summary updates only run while the
        // screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		MobclickAgent.onPause(this);
	}
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Other keys leave the summary alone; when no nickname is stored, the default summary
		// string is shown.
		if(key.equals("nickname")){
			editTextPreference.setSummary(sharedPreferences.getString("nickname", getString(R.string.setting_nickname_summary)));
		}
	}
	
	// 过滤特殊字符
	private String stringFilter(String str) throws PatternSyntaxException {
		// Removes slash, backslash, colon, asterisk, question mark, angle brackets, pipe, double
		// quote, newline and tab. Example: "a/b:c" becomes "abc".
		String regEx = "[/\\\\:*?<>|\"\n\t]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("");
	}
}
