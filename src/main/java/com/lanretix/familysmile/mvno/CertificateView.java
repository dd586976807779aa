/*
 * Inflates the certificate layout into this scroll view and fills in the certificate's subject and
 * issuer names and its validity dates. Each date is formatted with the device's current date
 * format.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.net.http.SslCertificate;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Custom View to display SSL certificates
 */

final class CertificateView extends ScrollView {

  public CertificateView(Context context, SslCertificate certificate) {
    super(context);
    inflate(context, R.layout.certificate, this);
    // With a null certificate, every field keeps whatever the inflated layout holds.
    if (certificate != null) {
      SslCertificate.DName issuedTo = certificate.getIssuedTo();
      // The issued-to and issued-by groups are each filled only when that name exists, so one can
      // be filled while the other stays as inflated.
      if (issuedTo != null) {
        ((TextView) findViewById(R.id.text_to_common_name)).setText(issuedTo.getCName());
        ((TextView) findViewById(R.id.text_to_org_name)).setText(issuedTo.getOName());
        ((TextView) findViewById(R.id.text_to_org_unit)).setText(issuedTo.getUName());
      }
      SslCertificate.DName issuedBy = certificate.getIssuedBy();
      if (issuedBy != null) {
        ((TextView) findViewById(R.id.text_by_common_name)).setText(issuedBy.getCName());
        ((TextView) findViewById(R.id.text_by_org_name)).setText(issuedBy.getOName());
        ((TextView) findViewById(R.id.text_by_org_unit)).setText(issuedBy.getUName());
      }
      ((TextView) findViewById(R.id.text_issued_on)).setText(android.text.format.DateFormat.getDateFormat(context).format(certificate.getValidNotBeforeDate()));
      ((TextView) findViewById(R.id.text_expires_on)).setText(android.text.format.DateFormat.getDateFormat(context).format(certificate.getValidNotAfterDate()));
    }
  }
}
