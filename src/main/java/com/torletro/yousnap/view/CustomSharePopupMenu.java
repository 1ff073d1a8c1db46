/*
 * Shows a share popup that offers PDF save-as, PDF share and JPG share for the SharedMedia list
 * set beforehand through setSharedMedia. JPG share passes the media URIs straight to a chooser.
 * Both PDF items may first pass an upgrade dialog, which a stored counter throttles. They then go
 * through a file-name step (a dialog only for save-as) and an optional page-preference dialog, and
 * end in SharePdfTask, which builds one PDF per SharedMedia on a cached thread pool. The task
 * reports through CustomShareListener and then opens either PdfListActivity or a PDF share
 * chooser, while the page settings, remember flag and progress dialog are instance state shared
 * across these steps.
 */
package com.torletro.yousnap.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.torletro.yousnap.App;
import com.torletro.yousnap.PdfListActivity;
import com.torletro.yousnap.R;
import com.torletro.yousnap.data.SharedMedia;
import com.torletro.yousnap.kernel.iab.IabHelper;
import com.torletro.yousnap.kernel.iab.IabListener;
import com.torletro.yousnap.kernel.iab.IabResult;
import com.torletro.yousnap.kernel.iab.Purchase;
import com.torletro.yousnap.kernel.pdf.PDFWrapper;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.util.AdUtil;
import com.torletro.yousnap.util.DialogManager;
import com.torletro.yousnap.util.FileUtil;
import com.torletro.yousnap.util.IabUtil;
import com.torletro.yousnap.util.ThreadUtil;
import com.torletro.yousnap.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomSharePopupMenu extends CustomPopupMenuBase {
    private static final String TAG = "CustomSharePopupMenu";
    /**
     * Request codes passed to startActivityForResult, so the hosting Activity's onActivityResult
     * can tell single-JPG, multi-JPG and PDF share results apart.
     */
    public final static int REQUEST_INTENT_SHARE_JPG = 5555;
    public final static int REQUEST_INTENT_SHARE_JPG_LIST = 5556;
    public final static int REQUEST_INTENT_SHARE_PDF = 5557;
    
    public static interface CustomShareListener {
        /**
         * Called on the UI thread from onPostExecute before any toast or chooser. uriPdfList holds
         * only the PDFs that were generated, so it can be shorter than the media list, or empty
         * when success is false.
         */
        public void onPdfExportComplete(boolean success, List<Uri> uriPdfList, boolean isSaveAs);
    }
    private CustomShareListener mCustomShareListener;
    /**
     * Holds the most recently started export; each export replaces it with a new task.
     */
    private SharePdfTask mShareTask;

    /**
     * Media to share, replaced wholesale by setSharedMedia; it must be filled before a menu item
     * is clicked, or the JPG share gets an empty URI list and the PDF task produces nothing.
     */
    private List<SharedMedia> mShareMediaList = new ArrayList<SharedMedia>();

    /**
     * Safe to call repeatedly; nulling the field lets showProgressDlg and onPostExecute each call
     * this without dismissing a dialog twice.
     */
    public void closeProgressDlg(){
        if(progress != null) {
            progress.dismiss();
            progress = null;
        }
    }
    // Progress Dialog
    private ProgressDialog progress;
    
    
    /**
     * Integer.valueOf throws NumberFormatException here if the stored preference is not numeric,
     * so construction depends on both page preferences holding integer text.
     */
    private int m_nPdfDirection = Integer.valueOf(PreferenceHolder.instance().getValue("pref_pdf_page_direction"));
    private int m_nPdfSize = Integer.valueOf(PreferenceHolder.instance().getValue("pref_pdf_page_size"));
    /**
     * Set by the checkbox in the page-preference dialog; when true, OK writes the chosen direction
     * and size back to preferences.
     */
    private boolean m_bRememberAskMe = false;
    
    public CustomSharePopupMenu(Activity activity) {
        this(activity, true);
    }
    
    public CustomSharePopupMenu(Activity activity, CustomShareListener shareListener) {
        this(activity, shareListener, true);
    }

    /**
     * Initialize Share Menu with any customize listener
     * 
     * @param activity
     *            Activity
     * @param shareListener
     *            CustomShareListener for PDF export callback
     * @param showSaveAs 
     *            False to hide "Save As" button and associated Dialogs
     */
    public CustomSharePopupMenu(Activity activity, CustomShareListener shareListener, boolean showSaveAs) {
        this(activity, showSaveAs);
        mCustomShareListener = shareListener;
    }
    
    /**
     * @param activity
     * @param showSaveAs
     *            False to hide "Save As" button and associated Dialogs
     */
    public CustomSharePopupMenu(Activity activity, boolean showSaveAs) {
        // When showSaveAs is false, the save-as button is hidden and also left out of m_MenuItems,
        // so only the share-PDF and JPG items get the click listener.
        super(activity, R.layout.menu_share);
        if (showSaveAs) {
            m_MenuItems.add((Button) m_popupView.findViewById(R.id.menuItemSaveAsPdf));
        } else {
            m_popupView.findViewById(R.id.menuItemSaveAsPdf).setVisibility(View.GONE);
        }
        m_MenuItems.add((Button) m_popupView.findViewById(R.id.menuItemShareAsPdf));
        m_MenuItems.add((Button) m_popupView.findViewById(R.id.menuItemJpg));
        setOnClickListener(clickListener);
    }
    
    public void setSharedMedia(SharedMedia sharedMedia) {
        // Replaces any earlier selection rather than appending, so the popup always shares exactly
        // the last media set.
        mShareMediaList.clear();
        mShareMediaList.add(sharedMedia);
    }
    
    public void setSharedMedia(List<SharedMedia> sharedMediaList) {
        // Copies the elements into the popup's own list, so later changes to the caller's list do
        // not alter what gets shared.
        mShareMediaList.clear();
        for (int i=0; i<sharedMediaList.size(); i++) {
            mShareMediaList.add(sharedMediaList.get(i));
        }
    }
    
    private View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            boolean isSaveAs = true;
            Intent intent;
            String shareingHdr;
            switch (v.getId()) {
            case R.id.menuItemSaveAsPdf:
            case R.id.menuItemShareAsPdf:
                // The same branch serves both PDF items; only this flag differs, choosing the PDF
                // folder and a rename dialog for save-as versus the source folder and no dialog
                // for share.
                isSaveAs = v.getId() == R.id.menuItemSaveAsPdf;
                // Short-circuit order matters: shouldPopUpIAP advances its stored counter, so it
                // is only reached, and only counts, for users who are not pro.
                if (IabUtil.isPro() || !shouldPopUpIAP()) {
                    renameAndExportPDF(isSaveAs, false);
                } else {
                    final boolean bIsSaveAs = isSaveAs;
                    DialogManager.showUpgradeDialog(R.layout.upgrade_dialog_1, m_Activity, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int id) {
                            IabHelper iabHelper = App.getIabHelper();
                            try {
                                iabHelper.launchPurchaseFlow(m_Activity, "pdf_output", 10101, new IabHelper.OnIabPurchaseFinishedListener() {
                                    @Override
                                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                        // After the shared purchase handling, export goes ahead
                                        // only if the purchase made the user pro; a cancelled or
                                        // failed purchase exports nothing.
                                        IabListener.onIabPurchaseFinished(result, purchase);
                                        AdUtil.autoAd(m_Activity);
                                        if (IabUtil.isPro()) {
                                            renameAndExportPDF(bIsSaveAs, false);
                                        }
                                    }
                                }, "HoWcOmeThIsPrOdUcTiSsObEaUtIfUl");
                            } catch (Exception e) {
                                // Any exception from starting the purchase flow is reported as
                                // billing being unavailable, and the dialog is still dismissed
                                // below.
                                DialogManager.showInfoDialog(m_Activity, R.string.error, String.format(getString(R.string.billing_unavailable), getString(R.string.app_name)), null);
                            }
                            dlg.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int id) {
                            dlg.dismiss();
                            // Declining the upgrade still exports, with bIsFree set to true.
                            renameAndExportPDF(bIsSaveAs, true);
                        }
                    }, null);
                }
                break;
            case R.id.menuItemJpg:
                ArrayList<Uri> uriToJpgList = new ArrayList<Uri>();
                for(SharedMedia sharedMedia : mShareMediaList) {
                    for(Uri albumImgUri : sharedMedia.listSharedMedia) {
                        uriToJpgList.add(albumImgUri);
                    }
                }
                shareingHdr = getString(R.string.share_jpg_via);
                // One image goes out as ACTION_SEND with a single EXTRA_STREAM URI. Any other
                // count, including zero, takes the ACTION_SEND_MULTIPLE branch with a URI list and
                // the list request code.
                if (uriToJpgList.size() == 1) {
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("image/jpg");
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, uriToJpgList.get(0));
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    m_Activity.startActivityForResult(Intent.createChooser(intent, shareingHdr), REQUEST_INTENT_SHARE_JPG);
                } else {
                    intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("image/jpg");
                    intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uriToJpgList);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    m_Activity.startActivityForResult(Intent.createChooser(intent, shareingHdr), REQUEST_INTENT_SHARE_JPG_LIST);
                }
                uriToJpgList.clear();
                break;
            }
            // Runs after every click, including the asynchronous PDF paths, so the popup closes
            // before any dialog or task it started has finished.
            m_PopupWindow.dismiss();
        }
    };
    
    @Deprecated
    public void callSavePDF() {
        // Same upgrade gate and fallback as the save-as button, with isSaveAs fixed to true.
        if(!IabUtil.isPro() && shouldPopUpIAP()) {
            DialogManager.showUpgradeDialog(R.layout.upgrade_dialog_1, m_Activity, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int id) {
                    IabHelper iabHelper = App.getIabHelper();
                    try {
                        iabHelper.launchPurchaseFlow(m_Activity, "pdf_output", 10101, new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                IabListener.onIabPurchaseFinished(result, purchase);
                                AdUtil.autoAd(m_Activity);
                                if (IabUtil.isPro()) {
                                    renameAndExportPDF(true, false);
                                }
                            }
                        }, "HoWcOmeThIsPrOdUcTiSsObEaUtIfUl");
                    } catch (Exception e) {
                        DialogManager.showInfoDialog(m_Activity, R.string.error, String.format(getString(R.string.billing_unavailable), getString(R.string.app_name)), null);
                    }
                    dlg.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int id) {
                    dlg.dismiss();
                    renameAndExportPDF(true, true);
                }
            }, null);
        } else {
            renameAndExportPDF(true, false);
        }
    }
    
    private void doExportPDF(int nPdfDirection, int nPdfSize, boolean isSaveAs, boolean bIsFree){   
        // A new task is built for every export because an AsyncTask instance can be executed only
        // once; the cached pool lets it run without queuing behind other AsyncTasks.
        mShareTask = new SharePdfTask(nPdfDirection,nPdfSize,isSaveAs);
        mShareTask.executeOnExecutor(ThreadUtil.cachedThreadPool);
    }

    /**
     * Builds one SEND intent per resolved activity, leaving out Facebook packages.
     */
    private List<Intent> filterDefaultFbPackage(Intent intent, ArrayList<Uri> uriList) {
        // Each resolved activity that passes the package-name test gets its own explicit intent,
        // with component and package set, so the result can serve as a targeted list of share
        // intents.
        List<ResolveInfo> resInfo = m_Activity.getPackageManager().queryIntentActivities(intent, 32);
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        for (ResolveInfo info : resInfo) {
            String packageName = info.activityInfo.packageName;
            if (!packageName.contains("facebook")) {
                Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                // A single URI is stored as one stream extra; otherwise the whole list is put
                // under the same key.
                if (uriList.size() == 1) {
                    targetedShare.putExtra(android.content.Intent.EXTRA_STREAM, uriList.get(0));
                } else {
                    targetedShare.putExtra(android.content.Intent.EXTRA_STREAM, uriList);
                }
                targetedShare.setType("image/jpeg");
                targetedShare.setComponent(new ComponentName(packageName, info.activityInfo.name));
                targetedShare.setPackage(packageName);
                targetedShareIntents.add(targetedShare);
            }
        }
        return targetedShareIntents;
    }
    
    private void renameAndExportPDF(final boolean isSaveAs, final boolean bIsFree) {
        // The timestamp uses "kk", so hours run 1 to 24. Characters are passed through
        // removeReservedString before use as a file name.
        final String defaultFileName = FileUtil.removeReservedString(new SimpleDateFormat("yyyy.MM.dd_kk:mm").format(new Date()));
        String destFileName = defaultFileName;
        int counter = 1;
        // Picks the first free name in the PDF folder: if name.pdf exists it tries name(1).pdf,
        // then name(2).pdf, and so on, so the default never collides with a saved PDF.
        File file = new File(Util.getPdfFolderPath(), destFileName+".pdf");
        while (file.exists()) {
            destFileName = String.format("%s(%d)", defaultFileName, counter);
            counter++;
            file = new File(Util.getPdfFolderPath(), destFileName +".pdf");
        }
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name typed by the user is stored raw in strAlbumName; SharePdfTask strips
                // reserved characters again when it builds the path.
                EditText editText = (EditText) ((Dialog) dialog).findViewById(R.id.editTextRename);
                String destFileName = editText.getText().toString();
                // A clash with an existing PDF shows an error and skips the export, so an existing
                // file is never overwritten through this dialog.
                if (isSaveAs && new File(Util.getPdfFolderPath(), FileUtil.removeReservedString(destFileName) + ".pdf").exists()) {
                    DialogManager.showInfoDialog(m_Activity, R.string.error, R.string.file_exist_and_rename, null);
                } else {
                    for(SharedMedia sharedMedia : mShareMediaList) {
                        sharedMedia.strAlbumName = destFileName;
                    }
                    handleExportingPDF(isSaveAs, bIsFree);
                }
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        };
        // Share skips the rename dialog and uses the generated name directly; its uniqueness was
        // checked against the PDF folder, while the share task writes into the source folder.
        if (! isSaveAs) {
            for(SharedMedia sharedMedia : mShareMediaList) {
                sharedMedia.strAlbumName = destFileName;
            }
            handleExportingPDF(isSaveAs, bIsFree);
        } else {
            DialogManager.showRenameDialog(m_Activity, R.string.save_as_pdf, destFileName, okClickListener, cancelListener);
        }
    }
    
    private void handleExportingPDF(final boolean bIsSaveAs, final boolean bIsFree ){
        // Preferences are re-read on each export, so a change made in Settings reaches it and
        // choices from an earlier, unsaved dialog don't carry over.
        m_nPdfDirection = Integer.valueOf(PreferenceHolder.instance().getValue("pref_pdf_page_direction"));
        m_nPdfSize = Integer.valueOf(PreferenceHolder.instance().getValue("pref_pdf_page_size"));
        if (! Util.isAskBeforeExportPDF()) {
            doExportPDF(m_nPdfDirection, m_nPdfSize, bIsSaveAs, bIsFree);
        } else {
            // The remember flag is reset each time the dialog opens.
            m_bRememberAskMe = false; // Initialize
            // OK saves the choices only if the remember box is ticked, and then exports; Cancel
            // only dismisses, so nothing is exported.
            DialogManager.showPDFPreferenceDialog(m_Activity, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int id) {
                            dlg.dismiss();
                            if(m_bRememberAskMe){ // save data
                                PreferenceHolder.instance().setValue("pref_pdf_page_direction", Integer.toString(m_nPdfDirection));
                                PreferenceHolder.instance().setValue("pref_pdf_page_size", Integer.toString(m_nPdfSize));
                            }
                            doExportPDF(m_nPdfDirection, m_nPdfSize, bIsSaveAs, bIsFree);
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int id) {
                            dlg.dismiss();
                        }
                    }, null,
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            // The spinner position itself becomes the direction value, so the
                            // stored preference is an index into the dialog's option list.
                            m_nPdfDirection = pos;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }}, 
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            // The size preference is likewise the spinner position.
                            m_nPdfSize = pos;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }}, 
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            m_bRememberAskMe = isChecked;
                        }} );
        }
    }
    /**
     * Throttle for UpgradeDialog
     * @return
     *      A boolean means whether to show UpgradeDialog
     */
    private boolean shouldPopUpIAP() {
        // The stored counter cycles through 1 to 5. A stored 1 to 4 is raised by one and no dialog
        // shows; a stored 5 (or 0) gives 5 % 5 == 0, shows the dialog and stores 1. After the
        // first showing, the upgrade dialog therefore appears on every fifth non-pro PDF request.
        boolean doShow = false;
        int count = 0;
        PreferenceHolder prefHolder = PreferenceHolder.instance();
        try {
            count = Integer.valueOf(prefHolder.getValue("pref_pdf_prompt_for_iap"));
            prefHolder.setValue("pref_pdf_prompt_for_iap", String.valueOf(count % 5 + 1));
            if (count % 5 == 0) {
                doShow = true;
            }
        } catch (NumberFormatException e) {
            // A missing or non-numeric counter restarts the cycle at 1 and shows the dialog right
            // away.
            prefHolder.setValue("pref_pdf_prompt_for_iap", String.valueOf(1));
            doShow = true;
        }
        return doShow;
    }

    
    private class SharePdfTask extends AsyncTask<Void, Void, Boolean> {
        
        /**
         * These preference reads run first, but the constructor then replaces both values with the
         * ones passed to doExportPDF.
         */
        private int pageDirection =  Integer.valueOf(PreferenceHolder.instance().getValue("pref_pdf_page_direction"));
        private int pageSize = Integer.valueOf(PreferenceHolder.instance().getValue("pref_pdf_page_size"));
        //true: "Save As", false: "Share"
        private boolean isSaveAs = false; 
        /**
         * Collects one file URI per generated PDF; it doubles as the set of names already taken in
         * this run.
         */
        private ArrayList<Uri> uriPdfList = new ArrayList<Uri>();
        
        /**
         * Constructor
         * @param pageDirection
         * @param pageSize
         * @param isSaveAs
         *            true: "Save As", false: "Share"
         */
        public SharePdfTask(int pageDirection, int pageSize, boolean isSaveAs) {
            this.pageDirection = pageDirection;
            this.pageSize = pageSize;
            this.isSaveAs = isSaveAs;
        }
        

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // true if at least one PDF was generated
            boolean result = false;

            for (int i=0; i<CustomSharePopupMenu.this.mShareMediaList.size(); ++i) {
                SharedMedia shareMedium = CustomSharePopupMenu.this.mShareMediaList.get(i);
                ArrayList<String> filePathList = new ArrayList<String>();
                for (Uri sharedUri : shareMedium.listSharedMedia) {
                    // A FileProvider URI ("external" = external storage root) names its file by the path after that root.
                	filePathList.add(ContentResolver.SCHEME_CONTENT.equals(sharedUri.getScheme()) ? new File(Environment.getExternalStorageDirectory(), sharedUri.getPath().substring("/external".length())).getPath() : sharedUri.getPath());
                }
                PDFWrapper pdfWrapper = new PDFWrapper(pageDirection,pageSize);
                // Save-as writes into the PDF folder and share writes into the source folder.
                String fileDirectory = isSaveAs?Util.getPdfFolderPath():Util.getSourceFolderPath();
                String strDestPdfPath = fileDirectory +
                        File.separator +
                        FileUtil.removeReservedString(shareMedium.strAlbumName) +
                        ".pdf";
                // The name is checked only against PDFs produced earlier in this run, not against
                // files already on disk. With two albums both named Album, the second becomes
                // Album1.pdf and a third becomes Album2.pdf.
                while ( uriPdfList.contains(Uri.fromFile(new File(strDestPdfPath))) ) {
                    //count up with regular expression
                    Matcher m = Pattern.compile("(.*?)(\\d+)?(\\.pdf)?").matcher( strDestPdfPath );

                    // The lazy first group leaves trailing digits to group 2, so /d/Album.pdf
                    // gives groups /d/Album, none and .pdf and becomes /d/Album1.pdf, while
                    // /d/Album1.pdf becomes /d/Album2.pdf.
                    if(m.matches()){
                        strDestPdfPath = m.group(1) //cut trailing digits and ".pdf"
                                + ((m.group(2) == null)? 1 : Integer.parseInt(m.group(2))+1)  //count up
                                + ((m.group(3) == null)? "" : m.group(3) );  
                    }
                } 
               
                // The destination folder is created before generation because the PDF is written
                // straight to this path.
                Util.makeFolders(strDestPdfPath);
                boolean generated = pdfWrapper.generatePDF(strDestPdfPath, filePathList, shareMedium.listSharedComments);
                if (generated) {
                    uriPdfList.add(Uri.fromFile(new File(strDestPdfPath)));
                    FileUtil.scanFile(strDestPdfPath);
                }else{
                    // A failed generation removes whatever partial file was left, so only complete
                    // PDFs are kept and listed.
                    FileUtil.deleteFile(new File(strDestPdfPath));
                }
                // The OR means one successful PDF is enough for the task to report success, even
                // if others failed.
                result |= generated;
            }
            
            return result;
        }
        
        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if (mCustomShareListener != null) {
                mCustomShareListener.onPdfExportComplete(success, uriPdfList, isSaveAs);
            }
            // Save-as always opens PdfListActivity after the toast, on success or failure. Share
            // opens a chooser only when at least one PDF exists.
            if(isSaveAs){
                int nToastStringID = R.string.unexpected_error;
                String strMsg;
                
                if(success) {
                    nToastStringID = R.string.export_pdf_successful_description;
                    strMsg = String.format(getString(nToastStringID), getString(R.string.pref_pdf_folder));
                } else {
                    nToastStringID = R.string.unexpected_error;
                    strMsg = getString(R.string.unexpected_error);
                }
                Toast.makeText(m_Activity, strMsg, Toast.LENGTH_LONG).show();
                // Open the PDF list
                m_Activity.startActivity(new Intent(m_Activity, PdfListActivity.class));
            } else if (!success) {
                Toast.makeText(m_Activity, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
            } else {
                // ACTION_SEND_MULTIPLE is used even for a single PDF, so the share intent has the
                // same shape for one or many files.
                Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                i.setType("application/pdf");
                i.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uriPdfList);
                m_Activity.startActivityForResult(Intent.createChooser(i, getString(R.string.share_pdf_via)), REQUEST_INTENT_SHARE_PDF);
            }
            // The progress dialog shown in onPreExecute is closed last, after the listener and any
            // toast or chooser.
            closeProgressDlg();
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the waiting dialog is up while the
            // PDFs are built.
            showProgressDlg(isSaveAs);
        }
    }

    /**
     * Show progressDlg
     * @param isSaveAs
     */
    public void showProgressDlg(boolean isSaveAs) {
        // Dismisses any dialog still open from an earlier export, so the field never loses track
        // of a dialog that is still showing.
        closeProgressDlg();
        String msg = getString(isSaveAs?R.string.export_media_preparing:R.string.share_media_preparing);
        progress = DialogManager.getWaitingDialog(m_Activity, msg);
        progress.show();
    }
}
