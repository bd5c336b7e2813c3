/*
 * Opens the protocol review screen when the treatment-start badge is clicked, passing the
 * protocol's server id; it starts the activity from the clicked view's own context rather than
 * through the fragment.
 */
package com.zallavia.android.base.client.fragments;

import android.content.Intent;
import android.view.View;

import com.zallavia.android.base.activities.ProtocolReviewActivity;
import com.zallavia.android.base.dataobjects.Protocol;

class TreatmentStartClickListener implements View.OnClickListener {
    final Protocol protocol;
    final PillBoxFragment fragment;
    
    TreatmentStartClickListener(PillBoxFragment fragment, Protocol protocol) {
        this.fragment = fragment;
        this.protocol = protocol;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(v.getContext(), ProtocolReviewActivity.class);
        intent.putExtra("startTreatmentProtocolId", protocol.getServerId());
        v.getContext().startActivity(intent);
    }
}
