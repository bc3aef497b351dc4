/*
 * Dialog that lets the user pick one profile picture from a list fetched from the server. The
 * constructor's init submits the list request and keeps the okay button disabled until a reply
 * arrives. The reply comes through receivedResponse or receivedError, which act only on that
 * request. A list fills the grid with URLs whose images load asynchronously, checks the default
 * item and enables the button; a missing list or an error shows an error dialog whose dismissal
 * also closes this one. Tapping okay reports the checked URL and its drawable to the listener, if
 * one is set, and closes the dialog; onStop cancels the request if it is still held.
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.ContactArrayAdapter;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectPhotoDialog extends YGDialog implements WSRequest.IWSRequestCallback
{
    private SingleCheckGridView mGridView = null;
    private ImageButton mOkayBtn = null;
    private LinearLayout pBarWrapper = null;
    private Activity mContext = null;
    private OnItemSelectedListener mOnItemSelectedListener = null;
    private WSRequest mRequestGetPicList = null;
    private String mDefaultItem = null;
    /**
     * Index in the server list of the URL equal to mDefaultItem; it stays 0 when none matches, so
     * the first picture is checked by default.
     */
    private int mDefaultIndex = 0;
    
    public interface OnItemSelectedListener
    {
        void itemSelected(String itemName, Drawable itemImage);
    }
    
    public SelectPhotoDialog(Activity context)
    {
        this(context, null);
    }
    
    /**
     * defaultItem is compared with each URL in the server list to choose the picture checked at
     * first; null leaves the first one checked.
     */
    public SelectPhotoDialog(Activity context, String defaultItem)
    {
        super(context, R.layout.user_profile_select_photo_dialog);
        
        mContext = context;
        mDefaultItem = defaultItem;
        
        init();
    }
    
    @Override
    public void init()
    {
        mGridView = (SingleCheckGridView)findViewById(R.id.gv_selection);
        
        YGApplication app = (YGApplication)mContext.getApplication();
        WSRequestFactory requestFactory = app.getRequestFactory();
        
        // Get pic list
        mRequestGetPicList = requestFactory.createRequestGetAvailableProfilePic(this);
        // Submitted during construction, so a reply can arrive before setOnItemSelectedListener is
        // called; the listener is read only when okay is tapped.
        mRequestGetPicList.submit();
        
        mOkayBtn = (ImageButton)findViewById(R.id.btn_okay);
        mOkayBtn.setEnabled(false);
        
        mOkayBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When nothing is checked no callback is made, but the dialog is dismissed either
                // way.
                if (mGridView.getCheckedPosition() != AdapterView.INVALID_POSITION)
                    fireOnItemSelectedListener();
                
                SelectPhotoDialog.this.dismiss();
            }
        });
        
        pBarWrapper = (LinearLayout)findViewById(R.id.grp_sad_loading);
    }
    
    @Override 
    protected void onStop()
    {
        if (mRequestGetPicList != null)
            mRequestGetPicList.cancel();
        
        super.onStop();
    }
    
    private void fireOnItemSelectedListener()
    {
        if (mOnItemSelectedListener != null)
        {
            // Children hold only the visible rows; a checked picture scrolled out of view has none.
            GridViewImageItem gvii = (GridViewImageItem)mGridView.getChildAt(mGridView.getCheckedPosition() - mGridView.getFirstVisiblePosition());
            // The checked position minus the first visible position gives the child index: checked
            // position 7 with row 4 first on screen reads child 3. A null child passes a null
            // drawable along with the URL.
            mOnItemSelectedListener.itemSelected((String)mGridView.getCheckedItem(), (gvii != null) ? gvii.getImageDrawable() : null);
        }
    }
    
    public void setOnItemSelectedListener(OnItemSelectedListener listener)
    {
        mOnItemSelectedListener = listener;
    }
    
    private void onPicListLoadedFromServer(WSRequest request)
    {
        JSONArray result = (JSONArray)request.getResult();
        
        if (result != null)
        {
            int len = result.length();
            ArrayList<String> images = new ArrayList<String>();
            
            for (int i = 0; i < len; i++)
            {
                try
                {
                    String link = result.getString(i);
                    
                    if (link != null)
                    {    
                        images.add(link);
                        
                        // When several entries equal the default, the last one wins.
                        if ((mDefaultItem != null) && link.equals(mDefaultItem))
                            mDefaultIndex = i;
                    }
                }
                catch (JSONException e)
                {
                    // Couldn't get the link! Skip this one...
                }
            }
            
            ContactArrayAdapter daa = new ContactArrayAdapter(mContext, images, R.layout.user_profile_gv_image_item);
            daa.setViewBinder(new ContactArrayAdapter.ViewBinder()
            {
                @Override
                public boolean setViewValue(View view, Object data)
                {
                    boolean result = false;
                    
                    // Only String items are bound, by fetching that URL into the item's iv_image
                    // view; it returns false for anything else and when the view has no iv_image.
                    if (data instanceof String)
                    {
                        AsyncImageView aiv = (AsyncImageView)view.findViewById(R.id.iv_image);
                        
                        if (aiv != null)
                        {
                            aiv.fetch((String)data, (YGApplication)mContext.getApplication());
                            result = true;
                        }
                    }
                    
                    return result;
                }
            });
            
            mGridView.setAdapter(daa);
            mGridView.setDefaultCheckedPosition(mDefaultIndex);
            
            pBarWrapper.setVisibility(View.GONE);
            mOkayBtn.setEnabled(true);
        }
        else
        {
            // A null result is treated as a failure: the loading indicator is hidden, the button
            // re-enabled and code 0 passed to showErrorDialog.
            pBarWrapper.setVisibility(View.GONE);
            mOkayBtn.setEnabled(true);
            
            showErrorDialog(0);
        }
    }
    
    private void showErrorDialog(int errorCode)
    {
        int msgId = R.drawable.error_msg_server;
        
        // Only STATUS_NETWORK_ERROR selects the connection message; every other code shows the
        // server message.
        if (errorCode == WSRequest.STATUS_NETWORK_ERROR)
            msgId = R.drawable.error_msg_connection;
        
        YGErrorDialog dialog = new YGErrorDialog(mContext);
        // Not cancelable, so it closes only by being dismissed, which in turn closes this dialog.
        dialog.setCancelable(false);
        dialog.setMessageImage(msgId);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                SelectPhotoDialog.this.dismiss();
            }
        });
        
        dialog.show();
    }

    @Override
    public void receivedResponse(WSRequest request)
    {
        // The identity check against the stored request ignores replies to any other request.
        if (request == mRequestGetPicList)
            onPicListLoadedFromServer(request);        
    }

    @Override
    public void receivedError(WSRequest request)
    {
        if (request == mRequestGetPicList)
        {
            int err = request.getResultStatusCode(); // Error code
            showErrorDialog(err);
        } 
    }
}
