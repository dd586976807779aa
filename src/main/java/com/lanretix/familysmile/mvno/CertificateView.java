package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.net.http.SslCertificate;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Custom View to display SSL certificates
 */

final class CertificateView extends ScrollView {

  /**
   * Shows the subject and issuer names plus the validity dates of a certificate.
   */
  public CertificateView(Context paramAnonymousContext, SslCertificate paramAnonymousSslCertificate) {
    super(paramAnonymousContext);
    inflate(paramAnonymousContext, R.layout.certificate, this);
    // A null certificate leaves every inflated field as the layout defines it.
    if (paramAnonymousSslCertificate != null) {
      SslCertificate.DName paramAnonymousSslDName = paramAnonymousSslCertificate.getIssuedTo();
      if (paramAnonymousSslDName != null) {
        ((TextView) findViewById(R.id.text_to_common_name)).setText(paramAnonymousSslDName.getCName());
        ((TextView) findViewById(R.id.text_to_org_name)).setText(paramAnonymousSslDName.getOName());
        ((TextView) findViewById(R.id.text_to_org_unit)).setText(paramAnonymousSslDName.getUName());
      }
      // A null issued-to or issued-by name skips only that group of fields. Both dates use the
      // short date format of the given context.
      SslCertificate.DName issuedBy = paramAnonymousSslCertificate.getIssuedBy();
      if (issuedBy != null) {
        ((TextView) findViewById(R.id.text_by_common_name)).setText(issuedBy.getCName());
        ((TextView) findViewById(R.id.text_by_org_name)).setText(issuedBy.getOName());
        ((TextView) findViewById(R.id.text_by_org_unit)).setText(issuedBy.getUName());
      }
      ((TextView) findViewById(R.id.text_issued_on)).setText(android.text.format.DateFormat.getDateFormat(paramAnonymousContext).format(paramAnonymousSslCertificate.getValidNotBeforeDate()));
      ((TextView) findViewById(R.id.text_expires_on)).setText(android.text.format.DateFormat.getDateFormat(paramAnonymousContext).format(paramAnonymousSslCertificate.getValidNotAfterDate()));
    }
  }
}
