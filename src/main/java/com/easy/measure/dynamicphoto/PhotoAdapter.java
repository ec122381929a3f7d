/*
 * Feeds the photo list into rows, reading from a static list that DynamicPhotos fills. Each row
 * shows a thumbnail, name and distance, plus a delete button that is visible only in edit mode.
 * The row's position is stored as a view tag, so the two shared click listeners know which item
 * was hit. Tapping a row opens DynamicPhotoEditing with a rewritten file name, and delete removes
 * the file from two folders and the entry from the list.
 */
package com.easy.measure.dynamicphoto;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.log.ErrorLog;

import com.renravel.easymeasure.R;

import java.io.File;
import java.util.ArrayList;

public class PhotoAdapter extends BaseAdapter {
    /**
     * Shared with DynamicPhotos, which must set it before the list asks for getCount, since a null
     * list fails there.
     */
    public static ArrayList<MeasuredPhoto> items;
    public static String editModeExtra = "1";
    LayoutInflater inflater;
    Context context;
    boolean editMode;

    public PhotoAdapter(Context context, boolean editMode)
    {
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.editMode = editMode;
    }
    /**
     * Same rule as in DynamicPhotos; deletion relies on both resolving the same folder.
     */
    private String getStorageDirectory(Context context) {
        String storage_dir = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storage_dir = context.getExternalFilesDir(null).getAbsolutePath()
                    + "/EasyMeasure";
        } else {
            storage_dir = context.getFilesDir().getAbsolutePath() + "/EasyMeasure";
        }
        return storage_dir;
    }
    /**
     * Takes effect on the next getView, so callers follow it with notifyDataSetChanged.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A reused row carries its ViewHolder as its tag, so the lookups by id run once per
        // inflated row.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dynamicphoto_row, parent, false);
            holder.title = (TextView)convertView.findViewById(R.id.title1);
            holder.distance = (TextView)convertView.findViewById(R.id.distance);
            holder.image = (ImageView)convertView.findViewById(R.id.list_image);
            holder.delete = (ImageView)convertView.findViewById(R.id.delete);
            holder.navLayout = (RelativeLayout)convertView.findViewById(R.id.rltNav);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Set on every bind because a recycled row may come from the other mode.
        holder.delete.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // A failure for an item is logged, and a recycled row may keep text or an image from its
        // last use.
        try {
            holder.image.setImageBitmap(items.get(position).getBitmap());
            holder.distance.setText(items.get(position).getDistance());
            ErrorLog.logMessage("Name: "+items.get(position).getName());
            holder.title.setText(items.get(position).getName());
        } catch (Exception exp) {
            ErrorLog.logMessage("Exception "+exp.getMessage());
        }


        holder.navLayout.setOnClickListener(openEditListener);
        holder.delete.setOnClickListener(deleteListener);

        // Tags are rewritten on each bind so a recycled row reports its current position. The
        // R.string id serves only as a tag key.
        holder.delete.setTag(R.string.curent_Postion, position);
        holder.navLayout.setTag(R.string.curent_Postion, position);
        return convertView;
    }

    View.OnClickListener openEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int)v.getTag(R.string.curent_Postion);
            Intent intent = new Intent(context,DynamicPhotoEditing.class);
            Log.d("TAG","File2: "+items.get(position).getPath());
            String actualPath = items.get(position).getPath();
            // The stored path holds only the file name. replaceAll treats its first argument as a
            // regular expression and rewrites every match in that name.
            String newPath = actualPath.replaceAll("EasyMeasure","EasyMeasureNew");
            intent.putExtra("CurrentImagePath",newPath);
            // The extra's key is the value of editModeExtra.
            intent.putExtra(editModeExtra,"1");
            context.startActivity(intent);
        }
    };


    /**
     * Deletes the item's file from the storage folder and from the root of the internal files
     * folder, then drops the entry. File.delete returns false for a missing file instead of
     * throwing, so the entry is removed whether or not either file existed.
     */
    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int)v.getTag(R.string.curent_Postion);
            Log.e("Image",items.get(position).getPath());
            try {
                String file_path = getStorageDirectory(context);
                File file = new File(file_path+"/"+items.get(position).getPath());
                file.delete();
                Log.e("Delete",file_path+"/"+items.get(position).getPath());

                File file2 = new File(context.getFilesDir()+"/"+items.get(position).getPath());
                file2.delete();
                Log.e("Delete",context.getFilesDir()+"/"+items.get(position).getPath());
            } catch (Exception exp) {
                ErrorLog.logException(exp);
            }
            // After removal, later rows shift down by one; notifyDataSetChanged rebinds them so
            // their tags match the new positions.
            items.remove(position);
            notifyDataSetChanged();
        }
    };

    public class ViewHolder {
        public ImageView image;
        public TextView title;
        public TextView distance;
        public ImageView delete;
        public RelativeLayout navLayout;
    }
}
