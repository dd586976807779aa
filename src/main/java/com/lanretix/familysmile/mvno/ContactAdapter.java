/*
 * Backs the number list screen with one row per address book phone number. ContactLoadTask calls
 * load off the UI thread and parks the rows in the static loaded, which the next constructor
 * takes. The screen then edits statuses through setStatus or setAllStatus and marks changes. save
 * rebuilds both saved lists from the current rows. Status is worked out from the lists on load and
 * shown as a label in getView.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import util.DeviceUtils;

/**
 * The address book's phone numbers with their filter status: 0 always block, 1 block in the time
 * block, 2 always allow. save() writes the numbers of status 2 and 1 to the lists CallRestriction
 * reads.
 */
final class ContactAdapter extends BaseAdapter {

    /**
     * One phone number row; a contact with two numbers appears as two rows.
     */
    static final class Contact {
        final String name;
        final String number;
        /**
         * 0, 1 or 2 as described for the adapter; the only field that changes.
         */
        int status;

        Contact(String name, String number, int status) {
            this.name = name;
            this.number = number;
            this.status = status;
        }
    }

    // Rows read by ContactLoadTask, taken over by the next adapter made.
    static List<Contact> loaded;

    private final TelephoneNumbersListActivity activity;
    private final List<Contact> contacts;
    /**
     * Tells the screen whether there are unsaved edits. Only setAllStatus and setChanged set it,
     * and save clears it.
     */
    private boolean changed = false;

    ContactAdapter(TelephoneNumbersListActivity activity) {
        this.activity = activity;
        // Without loaded rows the adapter starts empty. Clearing loaded stops a later adapter from
        // reusing the same list.
        this.contacts = loaded != null ? loaded : new ArrayList<Contact>();
        loaded = null;
    }

    /**
     * Reads every phone number of the address book with its saved status. Runs off the UI thread.
     */
    static List<Contact> load(Context context) {
        List<Contact> result = new ArrayList<Contact>();
        // Rows come sorted by display name, one per phone number.
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER },
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        // A null cursor gives an empty list instead of an exception.
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                int status = 0;
                // The always-allow list is checked first, the same order as shouldBlock, so a
                // number on both lists shows as 2.
                if (CallRestriction.isListed(context, "tel_always_allow_list", number)) {
                    status = 2;
                } else if (CallRestriction.isListed(context, "tel_allow_list", number)) {
                    status = 1;
                }
                result.add(new Contact(name, number, status));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Contact getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    String getName(int position) {
        return contacts.get(position).name;
    }

    int getStatus(int position) {
        return contacts.get(position).status;
    }

    /**
     * Does not mark the adapter changed; the caller uses setChanged for that.
     */
    void setStatus(int position, int status) {
        contacts.get(position).status = status;
    }

    void setAllStatus(int status) {
        for (Contact contact : contacts) {
            contact.status = status;
        }
        changed = true;
    }

    void setChanged() {
        changed = true;
    }

    boolean isChanged() {
        return changed;
    }

    /**
     * Stores the always-allowed (2) and time-block (1) numbers, one a line.
     */
    void save() {
        StringBuilder alwaysAllow = new StringBuilder();
        StringBuilder allow = new StringBuilder();
        for (Contact contact : contacts) {
            // Rows without a number are left out of both lists.
            if (contact.number == null) {
                continue;
            }
            String number = PhoneNumberUtils.stripSeparators(contact.number);
            // Status 0 is not written anywhere, since unlisted numbers are blocked anyway.
            if (contact.status == 2) {
                alwaysAllow.append(number).append('\n');
            } else if (contact.status == 1) {
                allow.append(number).append('\n');
            }
        }
        // Both lists are replaced with only the current rows, so any number saved before but no
        // longer in the address book is dropped. A trailing newline is harmless, because split
        // drops trailing empty strings.
        DeviceUtils.getPreferences(activity, "tel_always_allow_list").edit()
                .putString("tel_list", alwaysAllow.toString()).commit();
        DeviceUtils.getPreferences(activity, "tel_allow_list").edit()
                .putString("tel_list", allow.toString()).commit();
        changed = false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated against the parent for layout parameters but not attached, as the ListView
            // attaches it.
            view = LayoutInflater.from(activity).inflate(R.layout.tel_list_item, parent, false);
        }
        Contact contact = contacts.get(position);
        ((TextView) view.findViewById(R.id.tel_item_name)).setText(contact.name);
        ((TextView) view.findViewById(R.id.tel_item_number)).setText(contact.number);
        // Any status other than 2 or 1 shows the always-block label.
        int label;
        if (contact.status == 2) {
            label = R.string.tel_status_always_allow;
        } else if (contact.status == 1) {
            label = R.string.tel_status_in_time_block;
        } else {
            label = R.string.tel_status_always_block;
        }
        ((TextView) view.findViewById(R.id.tel_item_status)).setText(label);
        return view;
    }
}
