/*
 * Builds, entirely in code, a vertical panel holding a white inner box with two option texts
 * (camera, gallery), a spacer and a cancel text, stacked in the order they are added. Callers
 * construct the view, then attach click behaviour through the three listener setters. Those
 * setters reach the text views that init creates, so the view has to be made with the one- or
 * three-argument constructor.
 */
package com.quarivio.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.yudiz.android.utillib.R;

public class ImageChooserView extends LinearLayout{

    /**
     * Assigned only in init; the listener setters rely on them being non-null.
     */
    private TextView tvCamera, tvGallery, tvCancel;

    public ImageChooserView(Context context) {
        super(context);
        init(context);
    }

    /**
     * LayoutInflater uses this two-argument constructor for XML, so XML inflation always ends in
     * an IllegalAccessException right after super runs.
     */
    public ImageChooserView(Context context, AttributeSet attrs) throws IllegalAccessException {
        super(context, attrs);
        throw new IllegalAccessException("Unable to create view using XML");
    }

    public ImageChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Adds the children to ll in visual top-to-bottom order. All margin and padding numbers are
     * raw pixels, not dp, so the panel looks smaller on denser screens.
     */
    private void init(Context context){

        setOrientation(VERTICAL);
        setPadding(10, 10, 10, 10);
        LayoutParams container_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        container_params.setMargins(16, 16, 16, 16);
        setLayoutParams(container_params);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(VERTICAL);
        ll.setBackgroundColor(Color.WHITE);
        LayoutParams ll_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ll_params.setMargins(30, 30, 30, 30);
        ll.setPadding(30, 30, 30, 30);
        ll.setLayoutParams(ll_params);


        tvCamera = new TextView(context);
        LayoutParams camera_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        camera_params.setMargins(10, 10, 10, 0);
        tvCamera.setLayoutParams(camera_params);
        tvCamera.setPadding(20, 20, 20, 20);
        tvCamera.setText(getResources().getString(R.string.photo_dialog_camera));
        tvCamera.setTextSize(20f);
        tvCamera.setTextColor(Color.parseColor("#ff3366"));
        ll.addView(tvCamera);

        tvGallery = new TextView(context);
        LayoutParams gallery_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        gallery_params.setMargins(10, 10, 10, 0);
        tvGallery.setLayoutParams(gallery_params);
        tvGallery.setPadding(20, 20, 20, 20);
        tvGallery.setText(getResources().getString(R.string.photo_dialog_gallery));
        tvGallery.setTextColor(Color.parseColor("#31e0c3"));
        tvGallery.setTextSize(20f);
        ll.addView(tvGallery);

        Space space = new Space(context);
        // The 6000 px width exceeds any real screen, so the wrap_content box ll grows to the
        // widest width its parent allows. The 1 px height adds only a thin gap.
        ViewGroup.LayoutParams space_param = new ViewGroup.LayoutParams(6000, 1);
        space.setLayoutParams(space_param);
        ll.addView(space);

        tvCancel = new TextView(context);
        tvCancel.setTextSize(17f);
        LayoutParams cancle_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // END gravity only shifts cancel because the spacer has already widened ll; in a narrow ll
        // there would be no room to move.
        cancle_params.gravity = Gravity.END;
        cancle_params.setMargins(10, 0, 0, 0);
        tvCancel.setLayoutParams(cancle_params);
        tvCancel.setPadding(20, 20, 20, 20);
        tvCancel.setText(getResources().getString(R.string.photo_dialog_cancel));
        tvCancel.setTextColor(Color.parseColor("#524154"));
        ll.addView(tvCancel);

        addView(ll);
    }

    /**
     * A null listener is ignored rather than clearing an existing one, so a listener set earlier
     * stays in place.
     */
    public void setCameraSelectListener(OnClickListener listener){
        if (listener != null)
            tvCamera.setOnClickListener(listener);
    }

    public void setGallerySelectListener(OnClickListener listener){
        if (listener != null)
            tvGallery.setOnClickListener(listener);
    }

    public void setCancleClickListener(OnClickListener listener){
        if (listener != null)
            tvCancel.setOnClickListener(listener);
    }
}
