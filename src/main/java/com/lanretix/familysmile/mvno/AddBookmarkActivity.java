/*
 * Creates or edits one bookmark or folder entry. onCreate reads a "bookmark" bundle from the
 * launching intent, fills the title and URL fields, and looks up the parent folder's title through
 * NSDBProvider, falling back to the root folder. The folder spinner always shows a single entry.
 * Its title and id (parentId) are replaced by a folder result in onActivityResult and kept across
 * recreation through the saved-instance state. The static validateInput reads the activity's type,
 * bookmarkId and urlEditText fields, so it depends on onCreate having set them first.
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class AddBookmarkActivity extends Activity {
	private String title;
	private String url;
	int bookmarkId;
	boolean isEdit;
	int type;
	/**
	 * 0 stands for the root folder; onCreate resets it to 0 when the parent row cannot be found.
	 */
	int parentId = 0;
	private String folderTitle;
	private Spinner folderSpinner;
	private ArrayAdapter folderAdapter;
	Intent intent = null;
	EditText urlEditText = null;
	
    private TextView urlLabel;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.add_bookmark);
        super.setFinishOnTouchOutside(false);

        EditText titleEditText = (EditText) findViewById(R.id.edit_title);
        urlLabel = (TextView) findViewById(R.id.text_url);
        urlEditText = (EditText) findViewById(R.id.edit_url);
        

		this.folderSpinner = (Spinner) findViewById(R.id.spinner_folder);
		folderSpinner.setOnTouchListener(new TouchActionListener(this, 0));
        
        Button okButton = (Button) findViewById(R.id.button_ok);
        okButton.setOnClickListener(new SaveBookmarkListener(this, titleEditText));

        
        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new ButtonClickListener(this, 0));
        
        
        Intent intent = getIntent();
		if(intent != null) {

			isEdit = intent.getBooleanExtra("edit", false);

            int tmpType;
            Bundle bundle = intent.getBundleExtra("bookmark");
            // type 2 is a folder, which has no URL to validate
            if (bundle != null
                    && (2 == bundle
                            .getInt("type") || FamilySmile
                            .hasWebScheme(bundle.getString("url")))) {
                title = bundle.getString("title");
                url = bundle.getString("url");
                bookmarkId = bundle.getInt("id");
                parentId = bundle.getInt("parent_id");
                tmpType = bundle.getInt("type");
            } else {
                title = "";
                url = "";
                bookmarkId = 0;
                parentId = 0;
                tmpType = -1;
            }

            type = tmpType;
			
			titleEditText.setText(title);
			
			if(2 != type) {
				setTitle(getString(R.string.bookmarks_title_bookmark));
	        	urlLabel.setVisibility(View.VISIBLE);
	        	urlEditText.setVisibility(View.VISIBLE);
	        	urlEditText.setText(url);
	        	
	        } else {
	        	setTitle(getString(R.string.bookmarks_title_folder));
	        	urlLabel.setVisibility(View.GONE);
	        	urlEditText.setVisibility(View.GONE);
	        }
			
			folderTitle = getString(R.string.root_folder);
			if(parentId != 0) {
				ContentResolver cr = getContentResolver();
				// Looks up the parent row by id and takes column 4 of the first row as its title;
				// if there is no row or the value is null, parentId falls back to 0 and the root
				// title stays.
				Cursor c = cr.query(NSDBProvider.CONTENT_URI, null, "id=" + this.parentId, null, null);
				
				String tmp = null;
				if(c!=null ) {
					if(c.moveToFirst()) {
						tmp = c.getString(4);
					}
					c.close();
				}
				if(tmp != null) {
					folderTitle = tmp;
				} else {
					parentId = 0;
				}
			}
			
			// The adapter holds exactly one item, the current folder title, which the spinner
			// displays.
			this.folderAdapter = new ArrayAdapter(getApplicationContext(), R.layout.spinner_text);
			folderAdapter.add(folderTitle);
			folderSpinner.setAdapter(folderAdapter);
        
		}
        
		FamilySmile.applyOrientation(this);
        
	}

	/**
	 * Runs every check instead of stopping at the first failure, so each bad field gets its own
	 * error; returns true only if none failed.
	 */
	static boolean validateInput(AddBookmarkActivity activity) {

        boolean isValid = true;
        Cursor cursor = null;

        EditText titleEditText =  (EditText) activity.findViewById(R.id.edit_title);
        String title = titleEditText.getText().toString().trim();
        if ("".equals(title)) {
        	isValid = false;
        	titleEditText.setError(activity.getString(R.string.bookmarks_err_title_empty));
        }
        
        

        // Type -1 (a new or rejected entry) also takes this path, so only folders skip URL checks.
        if (2 != activity.type) {

            EditText urlEditText = activity.urlEditText;
            String inputUrl = urlEditText.getText().toString().trim();
            if ("".equals(inputUrl)) {
                urlEditText.setError(activity.getString(R.string.bookmarks_err_url_empty));
                isValid = false;
            } else if (!FamilySmile.hasWebScheme(inputUrl)) {
                urlEditText.setError(activity.getString(R.string.bookmarks_err_url_invalid));
                isValid = false;
            }

            ContentResolver contentResolver = activity.getContentResolver();
            boolean isRecordExist = false;
            Uri myUri = NSDBProvider.CONTENT_URI;
            int recordId = activity.bookmarkId;
			// sqlEscapeString quotes the input for the selection string; the duplicate lookup runs
			// even when the URL is empty or invalid.
			String selectQuery = "url=" + DatabaseUtils.sqlEscapeString(inputUrl);
			
			cursor = contentResolver.query(myUri, null, selectQuery, null, null);
				
			if (cursor != null) {
				// another bookmark (type 1 or 3) already uses this URL
				if (cursor.moveToFirst()
						&& cursor.getInt(0) != recordId
						&& (1 == cursor.getInt(1)
								|| 3 == cursor
										.getInt(1))) {
					isRecordExist = true;
				}

				cursor.close();
            }
            
            if(isRecordExist) {
                isValid = false;
                // Replaces any empty or invalid URL error set above on the same field.
                urlEditText.setError(activity.getString(R.string.bookmark_msg_url_same_error));
            }
        }
        return isValid;

    }

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data){
		
		// A successful result for request 1001 carries the chosen folder's title and id, which
		// replace the current parent and refresh the single spinner entry.
		if(1001 == requestCode){
			if(RESULT_OK == resultCode){

				if(data!=null){
					Bundle b = data.getBundleExtra("EXTRA_BOOKMARK_FOLDER");
					this.folderTitle = b.getString("FOLDER_TITLE");
					this.parentId = b.getInt("FOLDER_ID");
					folderAdapter.clear();
					folderAdapter.add(folderTitle);
					folderSpinner.setAdapter(folderAdapter);
				}
			
			}
		}
	}
	
	@Override
	public final void onUserInteraction() {
		try {
			// Each user interaction resets the idle timer; an IllegalStateException is logged
			// rather than thrown.
			IdleManager.getInstance().resetIdle();
		} catch(IllegalStateException e) {
			Log.e("NS_FamilySmile", "unexpected error.", e);
		}
    }
    
    @Override
    protected final void onUserLeaveHint(){
    	// Leaving the activity through a user action asks the application to show its prompt; an
    	// IllegalStateException is ignored.
    	try {
			((FamilySmile) getApplication()).showPrompt(true);
		} catch(IllegalStateException e) {
		}
    }
	
    @Override
    protected final void onRestoreInstanceState(Bundle savedInstance){
    	super.onRestoreInstanceState(savedInstance);
    	// Runs after onCreate, so the saved folder overrides the parent read from the intent
    	// bundle and keeps a folder chosen before recreation.
    	this.parentId = savedInstance.getInt("EDIT_PARENT_ID");
    	this.folderTitle = savedInstance.getString("EDIT_FOLDER_TITLE");
    	
		folderAdapter.clear();
		folderAdapter.add(folderTitle);
		folderSpinner.setAdapter(folderAdapter);
    	
    }
    
    @Override
    protected final void onSaveInstanceState(Bundle outSave){
    	super.onSaveInstanceState(outSave);
    	// Keys must match those read in onRestoreInstanceState.
    	outSave.putInt("EDIT_PARENT_ID", this.parentId);
    	outSave.putString("EDIT_FOLDER_TITLE", this.folderTitle);

    }
}
