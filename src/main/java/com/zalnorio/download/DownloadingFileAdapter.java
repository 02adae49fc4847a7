/*
 * Binds a list of DownloadingFile entries to list rows. Positions found in adsPositionsSet become
 * ad rows, filled by the stream ad placer, and every other position becomes a file row. A file row
 * shows the name, a status and size line, a progress bar, and action buttons that call
 * FragmentDownloads.mService with the file's id. Ad positions still index into filesArrayList, so
 * the list needs an element at each of them. adsPositionsSet must be non-null before the list asks
 * for views or types. The data list, ad set and placer can each be swapped through setters.
 */
package com.zalnorio.download;

import android.content.Context;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnorio.R;
import com.zalnorio.filemanager.FFileType;
import com.zalnorio.views.FragmentDownloads;
import com.mopub.nativeads.MoPubStreamAdPlacer;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;
import java.util.TreeSet;

public class DownloadingFileAdapter extends ArrayAdapter<DownloadingFile> {

    private List<DownloadingFile> filesArrayList;
    private LayoutInflater inflater;
    private int resourceId;
    private int resourceIdAds;
    private MoPubStreamAdPlacer mStreamAdPlacer;
    /**
     * Raw set of row positions; contains(position) boxes the int to an Integer, so it must hold
     * Integer values.
     */
    private TreeSet adsPositionsSet;
    private Context context;
    /**
     * Formats megabyte figures with at most two decimals, using the default locale's separators.
     */
    private NumberFormat format;

    /**
     * View type ids must stay within 0 to getViewTypeCount() - 1, so ListView can recycle rows by
     * type.
     */
    private static final int TYPE_FILE = 0;
    private static final int TYPE_AD = 1;

    public DownloadingFileAdapter(Context context, int textViewResourceId, int resourceIdAds, List<DownloadingFile> files,
                                  MoPubStreamAdPlacer mStreamAdPlacer, TreeSet adsPositionsSet) {
        super(context, textViewResourceId, files);
        resourceId = textViewResourceId;
        this.resourceIdAds = resourceIdAds;
        this.inflater = LayoutInflater.from(context);
        this.filesArrayList = files;
        this.mStreamAdPlacer = mStreamAdPlacer;
        this.adsPositionsSet = adsPositionsSet;
        format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        this.context = context;
    }

    /**
     * Caches child views in the row's tag. Ad rows fill only name and itemContent, and file rows
     * fill the rest.
     */
    class Holder {
        TextView name;
        TextView downloadingInfo;
        ImageView pause;
        ImageView reload;
        ImageView resume;
        ImageView cancel;
        ImageView delete;
        ImageView image;
        ProgressBar progressBar;
        RelativeLayout itemContent;
        View item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type is read before reuse; with two view types, ListView hands back a convertView of
        // the same type.
        int typeView = getItemViewType(position);
        // Read even for ad positions, so a list shorter than an ad position throws
        // IndexOutOfBoundsException.
        final DownloadingFile downloadingFile = filesArrayList.get(position);
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            switch (typeView) {
                case TYPE_FILE:
                    convertView = inflater.inflate(resourceId, null);
                    holder.image = (ImageView) convertView.findViewById(R.id.image);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.downloadingInfo = (TextView) convertView.findViewById(R.id.downloadingInfo);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                    holder.pause = (ImageView) convertView.findViewById(R.id.pause);
                    holder.reload = (ImageView) convertView.findViewById(R.id.reload);
                    holder.resume = (ImageView) convertView.findViewById(R.id.resume);
                    holder.cancel = (ImageView) convertView.findViewById(R.id.cancel);
                    holder.delete = (ImageView) convertView.findViewById(R.id.delete);
                    // Both item and itemContent are looked up by the same id.
                    holder.item = convertView.findViewById(R.id.itemContent);
                    holder.itemContent = (RelativeLayout) convertView.findViewById(R.id.itemContent);
                    break;
                case TYPE_AD:
                    convertView = inflater.inflate(resourceIdAds, null);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.itemContent = (RelativeLayout) convertView.findViewById(R.id.itemContent);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        switch (typeView) {
            case TYPE_FILE:
                initListItem(downloadingFile, holder);
                break;
            case TYPE_AD:
                try {
                    if (mStreamAdPlacer != null) {
                        // Asks the placer for an ad at this single position and then fetches its
                        // view. If the view is null, a recycled row keeps its earlier ad content.
                        mStreamAdPlacer.placeAdsInRange(position, position);
                        View tempAdView = mStreamAdPlacer.getAdView(position, null, parent);
                        if (tempAdView != null) {
                            holder.itemContent.removeAllViews();
                            holder.itemContent.addView(tempAdView);
                        }
                    }
                } catch (Exception e) {
                    // Any failure is only printed, and the row is returned with whatever it
                    // already showed.
                    e.printStackTrace();
                }
                break;
        }
        return convertView;
    }

    // Status codes: 0 pending, 1 paused, 2 done, 4 failed, 5 downloading, 6 canceled, 7 waiting for wifi
    private String getStatusName(int status) {
        // Codes not listed, such as 3, give an empty name, so the info line then starts with a
        // space.
        String statusName = "";
        if (status == 0) {
            statusName = context.getResources().getString(R.string.download_pending);
        } else if (status == 1) {
            statusName = context.getResources().getString(R.string.download_paused);
        } else if (status == 5) {
            statusName = context.getResources().getString(R.string.download_downloading);
        } else if (status == 6) {
            statusName = context.getResources().getString(R.string.download_canceled);
        } else if (status == 2) {
            statusName = context.getResources().getString(R.string.download_done);
        } else if (status == 4) {
            statusName = context.getResources().getString(R.string.download_failed);
        } else if (status == 7) {
            statusName = context.getResources().getString(R.string.download_wifi_only);
        }
        return statusName;
    }

    private void initListItem(final DownloadingFile downloadingFile, Holder holder) {
        holder.name.setText(downloadingFile.getName());
        // Progress is taken as a percentage of the length in bytes. For example, 10485760 bytes at
        // 50 gives 10485760 * 50 / 100 / 1048576 = 5, shown as "5MB/10MB". The product is computed
        // in float.
        holder.downloadingInfo.setText(getStatusName(downloadingFile.getStatus()) + " " +
                format.format((float) downloadingFile.getLength() * downloadingFile.getProgress() / 100f / (1024f * 1024f)) + "MB/"
                + format.format(downloadingFile.getLength() / (1024f * 1024f)) + "MB");
        holder.progressBar.setProgress(downloadingFile.getProgress());
        // Listeners are set again on every bind, so a recycled row acts on the file now shown.
        // Each listener captures that file's id.
        holder.pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FragmentDownloads.mService.pause(downloadingFile.getId());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        holder.resume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FragmentDownloads.mService.resume(downloadingFile.getId());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        // Reload resumes the same download id through the service.
        holder.reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FragmentDownloads.mService.resume(downloadingFile.getId());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FragmentDownloads.mService.cancel(downloadingFile.getId());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FragmentDownloads.mService.delete(downloadingFile.getId());
                    // Status is read at click time. Unless the download is done, the partial file
                    // at parentPath/fileName is also removed from disk. Completed files are left
                    // in place.
                    if (downloadingFile.getStatus() != 2) {
                        File file = new File(downloadingFile.getParentPath() + "/" + downloadingFile.getFileName());
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        // Shows only the buttons that fit each status. Done rows swap the info text for the parent
        // folder path. A status matched by no branch, such as 3, keeps the visibility left on a
        // recycled row.
        if (downloadingFile.getStatus() == 2) {
            holder.delete.setVisibility(View.VISIBLE);
            holder.resume.setVisibility(View.GONE);
            holder.reload.setVisibility(View.GONE);
            holder.pause.setVisibility(View.GONE);
            holder.cancel.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.downloadingInfo.setText(downloadingFile.getParentPath());
        } else if (downloadingFile.getStatus() == 0 || downloadingFile.getStatus() == 5) {
            holder.delete.setVisibility(View.GONE);
            holder.resume.setVisibility(View.GONE);
            holder.reload.setVisibility(View.GONE);
            holder.pause.setVisibility(View.VISIBLE);
            holder.cancel.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
        } else if (downloadingFile.getStatus() == 6 || downloadingFile.getStatus() == 4) {
            holder.delete.setVisibility(View.VISIBLE);
            holder.resume.setVisibility(View.GONE);
            holder.reload.setVisibility(View.VISIBLE);
            holder.pause.setVisibility(View.GONE);
            holder.cancel.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        } else if (downloadingFile.getStatus() == 1 || downloadingFile.getStatus() == 7) {
            holder.delete.setVisibility(View.GONE);
            holder.resume.setVisibility(View.VISIBLE);
            holder.reload.setVisibility(View.GONE);
            holder.pause.setVisibility(View.GONE);
            holder.cancel.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        // The FFileType category is checked first, then substrings of the type string. A null type
        // or no match shows the unknown icon.
        String type = downloadingFile.getType();
        if (type != null) {
            if (FFileType.getFileType(type).equals(FFileType.IMAGE))
                holder.image.setImageResource(R.drawable.file_icon_image);
            else if (FFileType.getFileType(type).equals(FFileType.VIDEO))
                holder.image.setImageResource(R.drawable.file_icon_video);
            else if (FFileType.getFileType(type).equals(FFileType.AUDIO))
                holder.image.setImageResource(R.drawable.file_icon_audio);
            else if (FFileType.getFileType(type).equals(FFileType.ARCHIVE))
                holder.image.setImageResource(R.drawable.file_icon_zip);
            else if (type.contains("pdf"))
                holder.image.setImageResource(R.drawable.file_icon_pdf);
            else if (type.contains("html") || type.contains("xml") || type.contains("htm"))
                holder.image.setImageResource(R.drawable.file_icon_xml);
            else if (type.contains("text"))
                holder.image.setImageResource(R.drawable.file_icon_txt);
            else
                holder.image.setImageResource(R.drawable.file_icon_unknown);
        } else
            holder.image.setImageResource(R.drawable.file_icon_unknown);
    }

    @Override
    public boolean isEnabled(int position) {
        // The ternary binds loosest, so both tests guard the lookup. Ad positions and positions at
        // or past getCount() are disabled, and other rows are enabled only when their status is 2.
        return !adsPositionsSet.contains(position) && position < getCount() ? filesArrayList.get(position).getStatus() == 2 : false;
    }

    /**
     * Takes effect the next time the list calls getView, getItemViewType or isEnabled.
     */
    public void setAdsPositionsSet(TreeSet adsPositionsSet) {
        this.adsPositionsSet = adsPositionsSet;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return adsPositionsSet.contains(position) ? TYPE_AD : TYPE_FILE;
    }

    @Override
    public int getCount() {
        // Ads occupy indices of the list itself and are not added to the count.
        return filesArrayList.size();
    }

    @Override
    public DownloadingFile getItem(int position) {
        return filesArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when the list is reordered.
        return position;
    }

    public void updatedData(List itemsArrayList) {
        // Only the overridden members (getView, getCount, getItem, isEnabled) read the new list.
        // ArrayAdapter's own methods, such as add, remove and getPosition, still use the list
        // given to the constructor.
        this.filesArrayList = itemsArrayList;
    }

    public void setMStreamAdPlacer(MoPubStreamAdPlacer mStreamAdPlacer) {
        // Passing null stops ad rows from being filled, since getView checks for it.
        this.mStreamAdPlacer = mStreamAdPlacer;
    }
}
