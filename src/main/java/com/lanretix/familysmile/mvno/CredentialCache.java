/*
 * Holds a raw map, reached through FamilySmile, that HttpAuthDialogListener fills with (host,
 * realm) pairs mapped to (username, password) pairs.
 */
package com.lanretix.familysmile.mvno;

import java.util.HashMap;

public final class CredentialCache {

  HashMap credentials = new HashMap();
}
