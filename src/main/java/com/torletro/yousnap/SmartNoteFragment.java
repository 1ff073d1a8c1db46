package com.torletro.yousnap;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.torletro.yousnap.annotation.TextAnnotationActivity;
import com.torletro.yousnap.fingerpaint.FingerPaintActivity;
import com.torletro.yousnap.kernel.db.Photo;
import com.torletro.yousnap.kernel.db.Source;
import com.torletro.yousnap.kernel.document.DocumentManager;
import com.torletro.yousnap.kernel.fingerpaint.FingerPaintManager;
import com.torletro.yousnap.kernel.image.ImageResizer;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.module.ImageInfo;
import com.torletro.yousnap.module.PicassoHolder;
import com.torletro.yousnap.util.AdUtil;
import com.torletro.yousnap.util.AppContextProvider;
import com.torletro.yousnap.util.DocUtil;
import com.torletro.yousnap.util.FileUtil;
import com.torletro.yousnap.util.ImageUtil;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.view.CustomFontHtmlTextView;
import com.torletro.yousnap.view.CustomFontTextView;
import com.torletro.yousnap.view.CustomRadioButton;
import com.torletro.yousnap.view.SmartNoteImageView;
import com.torletro.yousnap.view.tiv.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SmartNoteFragment extends Fragment implements View.OnClickListener {
	
	private static final String TAG					= "SmartNoteFragment";
	/**
	 * Message codes handled by ActivityHandler; posting them through m_Handler lets the background
	 * startup task hand view work to the thread whose looper the handler was built on.
	 */
	private static final int SET_SMART_NOTE_VIEW	= 1;
	private static final int SHOW_ERROR_DIALOG		= 2;
	
	/**
	 * Request codes passed to startActivityForResult on the hosting activity and matched again in
	 * handleActivityResult.
	 */
	static private final int REQUEST_FINGERPAINT_ACTIVITY	= 1;
	private static final int REQUEST_INTENT_TEXT_MEMO		= 2;

	private View m_viewFragment = null;
	
	private final PreferenceHolder		m_PreferenceHolder	= PreferenceHolder.instance();
	private final Handler   			m_Handler			= new ActivityHandler();
	private final DocumentManager		m_DocManager		= AppContextProvider.getDocumentManager();
	private final PicassoHolder			m_PicassoHolder		= PicassoHolder.instance();
	
	/**
	 * Mode 0 takes orientation from the intent extras, mode 1 from the file's EXIF data, and mode
	 * 2 loads file names, corners, enhance mode and rotation from the database in the startup
	 * task.
	 */
	private int		m_nSourceMode		= 0;	//	0:Camera, 1:Gallery, 2:Document
	/**
	 * 0 opens in the result view and 1 opens in the corner editor; onBackPressed also uses it to
	 * decide which view counts as the exit point.
	 */
	private int		m_nProcessMode		= 0;
	/**
	 * Base rotation in degrees; it is added to m_nRotateDegree and taken modulo 360 wherever a
	 * bitmap is built, rotated or saved.
	 */
	private int		m_nOrientation		= 0;
	private String  m_strFileName;				//	Source File Name
	private String  m_strSkewFileName;
	/**
	 * Value of the "from" extra; it must be non-null because it is compared with equalsIgnoreCase,
	 * and "document" hides the annotations button and skips the abandon dialog.
	 */
	private String  m_strFromMode;
	/**
	 * Both this and m_nPhotoID read the same "_id" extra; the photo id is used when updating a
	 * stored document, and the album id is used when creating a new photo.
	 */
	private long	m_nAlbumID			= -1;
	private long	m_nPhotoID			= -1;
	/**
	 * Path of the saved ink data; set when Save writes painted output or when the startup task
	 * finds ink for a stored photo, and a non-null value is recorded as a Uri with the photo.
	 */
	private String  m_strInkDataFileName   = null;
	
	/**
	 * Four corners of the whole unrotated image, used as the render region while the corner editor
	 * is shown.
	 */
	private Point[] m_pointPureSourcePos		 = null;    // src_pos_pre
	/**
	 * Corners found at startup, converted into the rotated image's coordinates; the Shrink button
	 * restores them and Save stores them with the source.
	 */
	private Point[] m_pointDetectedConersPos 	 = null;	// src_pos
	/**
	 * Whole-image rectangle in rotated coordinates; the Expand button places the corners here.
	 */
	private Point[] m_pointExpandSourcePos		 = null;	// src_pos_max
	/**
	 * Working corners in rotated coordinates, upper-left, upper-right, lower-right, lower-left;
	 * these are rendered in the result view and saved with the photo.
	 */
	private Point[] m_pointConersPos 	 		 = null;	// dst_pos
	/**
	 * Snapshot taken by pushPosState so popPosState can restore the corners when the user backs
	 * out of the editor.
	 */
	private Point[] m_pointBeforeEditingPos		 = null;

	private ProgressDialog m_progressDlg = null;
	//  Skew view
	private TouchImageView m_SkewedView = null;
	//	Manual view
	private SmartNoteImageView m_ManualView = null;
	
	/**
	 * Colour space reported by PicassoHolder.setImageSource, passed unchanged to saveImage.
	 */
	private int		m_nImageColorSpace	= 0;
	/**
	 * Size of the source image as read, never swapped by rotation.
	 */
	private int 	m_nImageRealWidth 	= 0;
	private int 	m_nImageRealHeight 	= 0;
	/**
	 * Source size after the current rotation: width and height trade places for 90 and 270
	 * degrees; convertRotatedPos uses these as the bounds when mapping points.
	 */
	private int 	m_nCurImageRealWidth 	= 0;
	private int 	m_nCurImageRealHeight 	= 0;
	/**
	 * On-screen size computed by getBitmapForView from the available area; the corner editor is
	 * sized from it.
	 */
	private int 	m_nImageViewWidth	= 0;
	private int 	m_nImageViewHeight	= 0;
	
	/**
	 * Room kept for the corner handles, taken from the corner style preference: subtracted from
	 * the available area in editor mode and added back to the editor's size.
	 */
	private int 	m_nSmartNoteViewGap = 0;
	
	private ImageButton     m_btnSmartNoteSkew			= null;
	private ImageButton     m_btnSmartNoteEnhance		= null;
	private ImageButton     m_btnSmartNoteAnnotations	= null;
	private Button     		m_btnSmartNoteSave			= null;
	private ImageButton     m_btnSmartNoteBack			= null;
	private ImageButton     m_btnSmartNoteRotateLeft	= null;
	private ImageButton     m_btnSmartNoteRotateRight	= null;
	private ImageButton     m_btnSmartNoteExpand		= null;
	private ImageButton     m_btnSmartNoteShrink		= null;
	private ImageButton     m_btnSmartNoteComplete		= null;
	
	private ImageButton		m_btnAnnotationsText 		= null;
	private ImageButton		m_btnAnnotationsInk			= null;

	/**
	 * Thumbnails for the enhance panel; built each time the panel opens and recycled when it
	 * closes.
	 */
	private Bitmap			m_bitmapOriginal 			= null;
	private Bitmap			m_bitmapHighContrast 		= null;
	private Bitmap			m_bitmapModerate 			= null;
	private Bitmap			m_bitmapGrayScale 			= null;
	
	/**
	 * Output size [width, height] from PicassoHolder.getSuggestSize for the last corners set; it
	 * drives sampling for display and thumbnails and the size passed to saveImage.
	 */
	int[] m_iaSuggestSize = null;
	
	/**
	 * Set at the end of the first onResume; with setRetainInstance the same object survives
	 * activity recreation, so onCreate, initDataInstance and initImageViewer skip their one-time
	 * setup when this is true.
	 */
	private boolean m_bIsInitialized				= false;
	/**
	 * Set by the startup task once the image has been read; onResume then rebuilds the view from
	 * stored state instead of starting a new task.
	 */
	private boolean m_bIsStartupCompleted			= false;

	/**
	 * True shows the rendered result in TouchImageView; false shows the corner editor.
	 */
	private boolean m_bIsSkew = false;	// is skew mode
	private boolean m_bIsErrorOccurred = false;
	/**
	 * Set by the Complete button so the next result bitmap resizes the finger-paint canvas to its
	 * own size before drawing ink.
	 */
	private boolean m_bNeedUpdatePaintCanvas = false;
	
	/**
	 * User rotation in multiples of 90 (0, 90, 180 or 270), kept in range by the modulo in
	 * rotateSmartNote.
	 */
	private int m_nRotateDegree = 0;
	private int m_nRotateDegreeBeforeEditing = 0;

	/**
	 * 0 original, 1 high contrast, 2 moderate, 3 gray scale, matching the radio buttons in
	 * enhance_listener; starts at moderate.
	 */
	private int m_nEnhanceMode = 2;

	/**
	 * Non-null only while the startup task runs; the task clears it itself when it succeeds.
	 */
	private SmartNoteStartUpTask m_SmartNoteStartUpTask = null;
	
	/**
	 * Once closeAd sets it, autoAd hides the ad instead of showing it for the rest of this
	 * fragment's life.
	 */
	private boolean hideAd = false;
	private FingerPaintManager mFingerPaintManager = FingerPaintManager.instance();
	/**
	 * True after the finger-paint screen returns RESULT_OK or stored ink loads; it adds ink to the
	 * result view and routes Save through savePaintImage.
	 */
	private boolean m_IsPainted  = false;
	/**
	 * Comment text edited in TextAnnotationActivity; saved with a new photo by
	 * updateCommentsByPhoto.
	 */
	private String m_strPhotoComments = "";

	// implements interface for alert dialog
	DialogInterface.OnClickListener onErrorClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button is handled: the image could not be read, so the hosting
			// activity is closed.
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					SmartNoteFragment.this.getActivity().finish();
					break;
			}
		}
	};
	
	// implements interface for alert dialog
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Positive abandons the photo by deleting the source and output files and closing;
			// negative keeps it by running the same path as tapping Save.
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// remove images and exit
					if (m_strFileName != null) {
						File strFile = new File(m_strFileName);
						FileUtil.deleteFile(strFile);
					}
					if (m_strSkewFileName != null) {
						File skewFile = new File(m_strSkewFileName);
						FileUtil.deleteFile(skewFile);
					}
					getActivity().finish();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					if (m_btnSmartNoteSave != null) {
						m_btnSmartNoteSave.performClick();
					}
					break;
			}
		}
	};
	
	private RadioGroup.OnCheckedChangeListener enhance_listener = new RadioGroup.OnCheckedChangeListener () {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Each radio id maps to an enhance mode; showEnhancePanel uses the same mapping in
			// reverse to check the button for the current mode.
			switch (checkedId) {
				case R.id.rbEffectOriginal:
					SmartNoteFragment.this.applyEnhanceMode(0);
					break;
				case R.id.rbEffectHighContrast:
					SmartNoteFragment.this.applyEnhanceMode(1);
					break;
				case R.id.rbEffectModerate:
					SmartNoteFragment.this.applyEnhanceMode(2);
					break;
				case R.id.rbEffectGrayScale:
					SmartNoteFragment.this.applyEnhanceMode(3);
					break;
			}
		}};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Extras are read only on the first creation; a retained instance keeps its fields,
		// including any changes made since.
		if (!m_bIsInitialized) {
			Bundle bundle = getActivity().getIntent().getExtras();
			m_nSourceMode = bundle.getInt("mode");
			m_nProcessMode = bundle.getInt("process_mode");
			m_strFileName = bundle.getString("filename");
			m_strFromMode = bundle.getString("from");
			m_nAlbumID = bundle.getLong("_id", -1);
			m_nPhotoID = bundle.getLong("_id", -1);
			// Document mode leaves the orientation at 0 here; the startup task reads it from the
			// source file's EXIF data later.
			if (m_nSourceMode == 0) {
				m_nOrientation = bundle.getInt("orientation");
			} else if (m_nSourceMode == 1) {
				m_nOrientation = ImageUtil.getExifOrientation(m_strFileName);
			}
			// Process mode 0 starts in the result view; any other value starts in the corner
			// editor.
			m_bIsSkew = (m_nProcessMode == 0)? true:false;
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// Retaining the instance keeps bitmaps, corners and the running startup task across
		// configuration changes; the view itself is inflated again each time.
		setRetainInstance(true);
		m_viewFragment = inflater.inflate(R.layout.smart_note_fragment, container, false);
        return m_viewFragment;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both init methods check m_bIsInitialized, which is still false on the first pass because
		// onResume sets it.
		initDataInstance();
		initImageViewer();
	}

	@Override
	public void onResume() {
		super.onResume();

		initUIComponents();
		
		// Only the first resume starts loading; later resumes rebuild the view and toolbars from
		// the retained fields through the handler.
		if (m_SmartNoteStartUpTask == null && !m_bIsStartupCompleted) {
			m_SmartNoteStartUpTask = new SmartNoteStartUpTask();
			m_SmartNoteStartUpTask.execute();
			// Start Dialog.
			m_progressDlg = new ProgressDialog(getActivity());
			m_progressDlg.setMessage(getResources().getString(R.string.processing));
			m_progressDlg.setIndeterminate(true);
			m_progressDlg.setCancelable(false);
			m_progressDlg.show();
			
		} else {
			if (m_bIsInitialized) {
				m_Handler.sendEmptyMessage(SET_SMART_NOTE_VIEW);
				updateToolbar();
			}
		}
		// Set after the branch so the first resume takes the loading path and every later one
		// takes the rebuild path.
		m_bIsInitialized = true;
		
		// The error flag persists, so the read-failure dialog appears again after every resume
		// until the activity is closed.
		if (m_bIsErrorOccurred) {
			m_Handler.sendEmptyMessage(SHOW_ERROR_DIALOG);
		}
		
		showAnnotationsPanel(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The dialog belongs to the activity's window, so it is dropped before the activity can go
		// away.
		if (m_progressDlg != null) {
			m_progressDlg.dismiss();
			m_progressDlg = null;
		}
		
		// The editor's corners are copied out before the views are torn down so the next
		// displaySmartNoteView restores them.
		if (m_bIsStartupCompleted) {
			if (!m_bIsSkew) {
				m_pointConersPos = m_ManualView.getCornersPos();
			}
		}
		
		m_SkewedView.setImageBitmap(null);
		
		// Besides detaching listeners this empties the image container, so both image views are
		// free to be re-added on the next resume.
		releaseUIComponents();
		Util.dismissInfoDialog();
	}

	@Override
	public void onDestroy() {
		// The finger-paint manager comes from instance() and outlives this fragment, so reset
		// clears its ink before the next screen uses it.
		releaseDataInstance();
		releaseImageViewer();
		AdUtil.destroyAd(getActivity());
    	m_viewFragment = null;
    	
    	m_bIsStartupCompleted = false;
		mFingerPaintManager.reset();
		
		super.onDestroy();
	}
	
	//
	//	Init for data instances which will be used in this activity.
	//
	private void initDataInstance() {
		// Each point is a distinct object because convertRotatedPos and the startup task change
		// points in place; shared points would move together.
		if (!m_bIsInitialized) {
			m_PicassoHolder.load();
	
			m_iaSuggestSize = new int[2];
			m_pointPureSourcePos = new Point[4];
			m_pointDetectedConersPos = new Point[4];
			m_pointExpandSourcePos = new Point[4];
			m_pointConersPos = new Point[4];
			m_pointBeforeEditingPos = new Point[4];
			for (int i = 0; i<4; i++)
			{
				m_pointPureSourcePos[i] = new Point(0, 0);
				m_pointDetectedConersPos[i] = new Point(0, 0);
				m_pointExpandSourcePos[i] = new Point(0, 0);
				m_pointConersPos[i] = new Point(0, 0);
				m_pointBeforeEditingPos[i] = new Point(0, 0);
			}
		}
		
	}

	//
	//	Release of data instances which are used in this activity.
	//
	private void releaseDataInstance() {
		// Clears the holder's image and every corner array; nothing may use the corner fields
		// after this until a new fragment is created.
		m_PicassoHolder.unload();
		for (int i = 0; i<4 ; i++) {
			m_pointPureSourcePos[i] =  null;
			m_pointDetectedConersPos[i] = null;
			m_pointExpandSourcePos[i] = null;
			m_pointConersPos[i] = null;
			m_pointBeforeEditingPos[i] = null;
		}
		m_iaSuggestSize = null;
		m_pointPureSourcePos = null;
		m_pointDetectedConersPos = null;
		m_pointExpandSourcePos = null;
		m_pointConersPos = null;
		m_pointBeforeEditingPos = null;
	}
	
	//
	//  Init for skew and manual view instance.
	//
	private void initImageViewer(){
		// Both views are created once and reused across resumes; releaseViewContainer detaches
		// them so they can be attached again.
		if (!m_bIsInitialized) {
			m_SkewedView = new TouchImageView(getActivity(), true);
			m_SkewedView.setLayoutParams(
					new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, 
							ViewGroup.LayoutParams.MATCH_PARENT));
			RelativeLayout.LayoutParams skewedLayout = (RelativeLayout.LayoutParams)m_SkewedView.getLayoutParams();
			skewedLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.CENTER_IN_PARENT);
			m_SkewedView.setLayoutParams(skewedLayout);

			// The editor wraps its content; setupImageSourceSize in displaySmartNoteView gives it
			// its real size.
			m_ManualView = new SmartNoteImageView(getActivity());
			m_ManualView.setLayoutParams(
					new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, 
							ViewGroup.LayoutParams.WRAP_CONTENT));
			RelativeLayout.LayoutParams manualLayout = (RelativeLayout.LayoutParams)m_ManualView.getLayoutParams();
			manualLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.CENTER_IN_PARENT);
			m_ManualView.setLayoutParams(manualLayout);
			
			// The preference must hold a numeric string for Integer.valueOf; style 0 reserves the
			// full handle diameter, any other value only the radius.
			int nCornerStyle = Integer.valueOf(m_PreferenceHolder.getValue("pref_smart_note_corner_style"));
			if (nCornerStyle == 0) {
				m_nSmartNoteViewGap = m_ManualView.getCornerDiameter();
			} else {
				m_nSmartNoteViewGap = m_ManualView.getCornerRadius();
			}
		}
	}
	
	// release view container (remove all views)
	private void releaseViewContainer(){
		// A view can have only one parent, so both views are also removed from any other parent
		// before displaySmartNoteView adds one back.
		RelativeLayout ImageContainer = (RelativeLayout)m_viewFragment.findViewById(R.id.imageContainer);
		ImageContainer.removeAllViews();
		
		ViewGroup parentSkew = (ViewGroup)m_SkewedView.getParent();
		if(parentSkew != null)
			parentSkew.removeView(m_SkewedView);
		ViewGroup parentManual = (ViewGroup)m_ManualView.getParent();
		if(parentManual!= null)
			parentManual.removeView(m_ManualView);
		
	}
	
	//
	//  Release for skew and manual view instance.
	//
	private void releaseImageViewer(){
		// The result view needs no cleanup; the editor's release is called before the reference is
		// dropped.
		m_SkewedView = null;
		if (m_ManualView != null) {
			m_ManualView.release();
			m_ManualView = null;
		}
	}
	
	//
	//	Init for UI components which will be used in this activity.
	//
	private void initUIComponents() {
		// Buttons are looked up on every resume because onPause releases them and the view may
		// have been inflated again.
		m_btnSmartNoteSkew = (ImageButton)m_viewFragment.findViewById(R.id.btnSmartNoteSkew);
		m_btnSmartNoteEnhance = (ImageButton)m_viewFragment.findViewById(R.id.btnSmartNoteEnhance);
		m_btnSmartNoteAnnotations = (ImageButton)m_viewFragment.findViewById(R.id.btnSmartNoteAnnotations);
		m_btnSmartNoteSave = (Button)m_viewFragment.findViewById(R.id.btnSmartNoteSave);
		m_btnSmartNoteBack = (ImageButton)m_viewFragment.findViewById(R.id.btnSmartNoteBack);
		m_btnSmartNoteRotateLeft = (ImageButton)m_viewFragment.findViewById(R.id.btnSmartNoteRotateLeft);
		m_btnSmartNoteRotateRight = (ImageButton)m_viewFragment.findViewById(R.id.btnSmartNoteRotateRight);
		m_btnSmartNoteExpand = (ImageButton)m_viewFragment.findViewById(R.id.btnSmartNoteExpand);
		m_btnSmartNoteShrink = (ImageButton)m_viewFragment.findViewById(R.id.btnSmartNoteShrink);
		m_btnSmartNoteComplete = (ImageButton)m_viewFragment.findViewById(R.id.btnSmartNoteComplete);
		m_btnAnnotationsText = (ImageButton)m_viewFragment.findViewById(R.id.annotationsText);
		m_btnAnnotationsInk = (ImageButton)m_viewFragment.findViewById(R.id.annotationsInk);

		m_btnSmartNoteSkew.setOnClickListener(this);
		m_btnSmartNoteEnhance.setOnClickListener(this);
		m_btnSmartNoteAnnotations.setOnClickListener(this);
		m_btnSmartNoteSave.setOnClickListener(this);
		m_btnSmartNoteBack.setOnClickListener(this);
		m_btnSmartNoteRotateLeft.setOnClickListener(this);
		m_btnSmartNoteRotateRight.setOnClickListener(this);
		m_btnSmartNoteExpand.setOnClickListener(this);
		m_btnSmartNoteShrink.setOnClickListener(this);
		m_btnSmartNoteComplete.setOnClickListener(this);
		m_btnAnnotationsText.setOnClickListener(this);
		m_btnAnnotationsInk.setOnClickListener(this);
		m_viewFragment.findViewById(R.id.textViewComments).setOnClickListener(this);
		m_viewFragment.findViewById(R.id.textViewCommentsFull).setOnClickListener(this);
		
		((RadioGroup)m_viewFragment.findViewById(R.id.effectGroup)).setOnCheckedChangeListener(enhance_listener);
		
		// Photos opened from a document get no annotations button, so neither panel can be opened
		// from here.
		if (m_strFromMode.equalsIgnoreCase("document")) {
			m_btnSmartNoteAnnotations.setVisibility(View.GONE);
		}
		
		updateCommentsView();
	}

	//
	//	Release of UI components which are used in this activity.
	//
	private void releaseUIComponents() {
		m_btnSmartNoteSkew.setOnClickListener(null);
		m_btnSmartNoteEnhance.setOnClickListener(null);
		m_btnSmartNoteAnnotations.setOnClickListener(null);
		m_btnSmartNoteSave.setOnClickListener(null);
		m_btnSmartNoteBack.setOnClickListener(null);
		m_btnSmartNoteRotateLeft.setOnClickListener(null);
		m_btnSmartNoteRotateRight.setOnClickListener(null);
		m_btnSmartNoteExpand.setOnClickListener(null);
		m_btnSmartNoteShrink.setOnClickListener(null);
		m_btnSmartNoteComplete.setOnClickListener(null);
		m_btnAnnotationsText.setOnClickListener(null);
		m_btnAnnotationsInk.setOnClickListener(null);
		((RadioGroup)m_viewFragment.findViewById(R.id.effectGroup)).setOnCheckedChangeListener(null);
		m_viewFragment.findViewById(R.id.textViewComments).setOnClickListener(null);
		m_viewFragment.findViewById(R.id.textViewCommentsFull).setOnClickListener(null);
		
		releaseViewContainer();
		
		m_btnSmartNoteSkew = null;
		m_btnSmartNoteEnhance = null;
		m_btnSmartNoteAnnotations = null;
		m_btnSmartNoteSave = null;
		m_btnSmartNoteBack = null;
		m_btnSmartNoteRotateLeft = null;
		m_btnSmartNoteRotateRight = null;
		m_btnSmartNoteExpand = null;
		m_btnSmartNoteShrink = null;
		m_btnSmartNoteComplete = null;
		m_btnAnnotationsText = null;
		m_btnAnnotationsInk = null;
	}
	
	//
	//	Get available area for ImageView.
	//
	private int[] getAvailableArea() {
		
		// Starts from the screen size and subtracts the bars: in portrait, screen 1080x1920 with a
		// 150 title bar, 200 toolbar and 75 status bar gives 1080x1495; in landscape the bar
		// widths come off the width instead.
		int [] iaAvailableArea = {0,0};
		
		int nScreenWidth 	= Util.getScreenSize(getActivity())[0];
		int nScreenHeight 	= Util.getScreenSize(getActivity())[1];
		
		LinearLayout titlebar = (LinearLayout)m_viewFragment.findViewById(R.id.smartEditorTitlebar);
		// These are the declared layout sizes of the bars, not measured sizes.
		int nTitlebarWidth	= titlebar.getLayoutParams().width;
		int nTitlebarHeight	= titlebar.getLayoutParams().height;
		
		RelativeLayout SmartNoteToolbar1 = (RelativeLayout)m_viewFragment.findViewById(R.id.smartNoteToolbar1);
		int nToolbarWidth	= SmartNoteToolbar1.getLayoutParams().width;
		int nToolbarHeight	= SmartNoteToolbar1.getLayoutParams().height;
		
		int statusbarHeight = Util.getStatusBarHeight(getActivity());
		
		if( Util.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT){
			iaAvailableArea[0] = nScreenWidth;
			iaAvailableArea[1] = nScreenHeight - nTitlebarHeight - nToolbarHeight - statusbarHeight;
		} else {
			iaAvailableArea[0] = nScreenWidth - nTitlebarWidth - nToolbarWidth;
			iaAvailableArea[1] = nScreenHeight - statusbarHeight;
		}
		
		// In editor mode a 60 pixel gap turns 1080x1495 into 1020x1435, leaving room for the
		// corner handles.
		if (!m_bIsSkew) {
			iaAvailableArea[0] -= m_nSmartNoteViewGap;
			iaAvailableArea[1] -= m_nSmartNoteViewGap;
		}

		return iaAvailableArea;
	}
	
	//
	//	Get corresponding size for ImageView.
	//
	private float[] calImageViewSize(int width, int height) {
		// Returns the size Util.resizeToFitRegion gives for a width x height image inside the area
		// from getAvailableArea.
		int[] iaAvailableArea = getAvailableArea();
		
		//	Original region
		float[] oriRegion = {width, height};
		
		//	Fit region
		float[] fitRegion = {iaAvailableArea[0], iaAvailableArea[1]};
		
		return Util.resizeToFitRegion(oriRegion, fitRegion);
	}
	
	//
	//	Get bitmap for skew mode.
	//
	private Bitmap getBitmapForView() {
		// Total rotation of the displayed image; for orientation 90 plus user rotation 270 this is
		// 0.
		int degree = (m_nRotateDegree + m_nOrientation) % 360;
		if(m_bIsSkew) {
			//  convert rotated position back to original source position
			Point[] corners_pos = new Point[4];
			for(int i = 0; i < 4; ++i) {
				corners_pos[i] = new Point(m_pointConersPos[i].x, m_pointConersPos[i].y);
			}
		
			// Turning by 360 - degree undoes the display rotation: in a 4000x3000 image turned 90,
			// source point (100, 200) shows at (2800, 100), and the 270 case with current width
			// 3000 maps it back to (100, 200); at degree 0 the value 360 matches no case and only
			// reordering happens.
			convertRotatedPos(corners_pos, 360 - degree);
			m_PicassoHolder.setCornersPos(corners_pos);
			m_PicassoHolder.setEnhanceMode(m_nEnhanceMode);
		} else {
			// The editor always shows the whole unrotated image in original colours, whatever
			// enhance mode is selected.
			m_PicassoHolder.setCornersPos(m_pointPureSourcePos);
			m_PicassoHolder.setEnhanceMode(0);
		}
		
		// The suggested size depends on the corners just set, so it must be read after
		// setCornersPos.
		m_iaSuggestSize = m_PicassoHolder.getSuggestSize();
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = m_iaSuggestSize[0];
		options.outHeight = m_iaSuggestSize[1];

		int[] screen_size = Util.getScreenSize(getActivity());
		float[] scale_size;
		int nInSampleSize;
		// For 90 or 270 the width and height are swapped so the on-screen size fits the turned
		// image and sampling compares against the turned screen.
		if((degree == 0) || (degree == 180)) {
			scale_size = calImageViewSize(m_iaSuggestSize[0], m_iaSuggestSize[1]);
			nInSampleSize = ImageResizer.calculateInSampleSize(options, screen_size[0], screen_size[1]);
		} else {
			scale_size = calImageViewSize(m_iaSuggestSize[1], m_iaSuggestSize[0]);    // swap width and height
			nInSampleSize = ImageResizer.calculateInSampleSize(options, screen_size[1], screen_size[0]);
		}
		
		m_nImageViewWidth 	= (int)scale_size[0];
		m_nImageViewHeight	= (int)scale_size[1];
		
		// With a suggested size of 4000x3000 and a sample size of 2 the holder renders 2000x1500.
		int nWidth = m_iaSuggestSize[0] / nInSampleSize;
		int nHeight = m_iaSuggestSize[1] / nInSampleSize;
		Bitmap bitmap = m_PicassoHolder.getSkewedImage (nWidth, nHeight);
		
		// createBitmap can return the same object, so the source is recycled only when a new
		// bitmap was actually made.
		if (bitmap != null && degree != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap rotatedBitmap =
					Bitmap.createBitmap(bitmap, 0, 0, nWidth, nHeight, matrix, true);
			
			if (rotatedBitmap != bitmap) {
				if(!bitmap.isRecycled()) {
	        		bitmap.recycle();
	        		System.gc();
	        	}
				bitmap = rotatedBitmap;
			}
		}
		
		// Ink is drawn only into the result view; angle 0 is passed because this bitmap has
		// already been turned.
		if (m_bIsSkew && m_IsPainted) {
			Canvas canvas = new Canvas(bitmap);
			// After Complete the canvas size follows the new result bitmap, whose size depends on
			// the edited corners.
			if (m_bNeedUpdatePaintCanvas) {
				mFingerPaintManager.setCanvasSize(bitmap.getWidth(), bitmap.getHeight());
			}
			mFingerPaintManager.drawAllObject(canvas, 0); // bitmap is already rotated
		}
		
		return bitmap;
	}
	
	//
	//	Display view corresponding to mode.
	//
	private void displaySmartNoteView() {
		// The container is emptied first, so when the bitmap is null the screen stays blank rather
		// than showing the previous view.
		releaseViewContainer();
		
		RelativeLayout ImageContainer = (RelativeLayout)m_viewFragment.findViewById(R.id.imageContainer);
		
		Bitmap bitmap = getBitmapForView();
		
		if (bitmap != null) {
			if (m_bIsSkew) {
				m_SkewedView.setImageBitmap(bitmap);
				
				ImageContainer.addView(m_SkewedView);
			}
			else {
				// The editor is given the rotated source size and the on-screen size plus the
				// handle gap, then the working corners in rotated coordinates, before the bitmap
				// is set.
				m_ManualView.setImageBitmap(null);
				m_ManualView.setupImageSourceSize(
						m_nCurImageRealWidth, 
						m_nCurImageRealHeight,
						m_nImageViewWidth + m_nSmartNoteViewGap,
						m_nImageViewHeight + m_nSmartNoteViewGap);
				
				m_ManualView.setCornersPos(m_pointConersPos);
				m_ManualView.initView(bitmap, m_nImageViewWidth, m_nImageViewHeight);
				m_ManualView.showCorners();
				m_ManualView.requestLayout();
				
				ImageContainer.addView(m_ManualView);
			}
		}
	}
	
	//
	// Get the area of polygon by Shoelace formula. 
	//
	private float calcPolygonArea(Point[] points) {
		// Shoelace sum over each edge from point i to point j = i + 1, with the last point joined
		// to the first: for (0,0), (10,0), (10,10), (0,10) the terms are 0, 0, 100 and 100, so the
		// area is 200 / 2 = 100.
		float area = 0;
		for (int i = points.length - 1, j = 0; j < points.length; i = j, j++) {
			area += points[i].x * points[j].y;
			area -= points[i].y * points[j].x;
		}
		area = Math.abs(area) / 2;
		return area;
	}

	//
	//	Update Toolbar at bottom side.
	//
	private void updateToolbar() {
		RelativeLayout SmartNoteToolbar1 = (RelativeLayout)m_viewFragment.findViewById(R.id.smartNoteToolbar1);
		LinearLayout SmartNoteToolbar2 = (LinearLayout)m_viewFragment.findViewById(R.id.smartNoteToolbar2);
		
		// Corners that are all (0, 0), as set up in initDataInstance, enclose no area, so Enhance
		// and Save stay disabled until real corners exist.
		if (m_bIsSkew) {
			boolean bEnable;
			
			//
			// The area of polygon formed by the corners must be larger than 0. 
			//
			if (calcPolygonArea(m_pointConersPos) != 0) {
				bEnable = true;
			} else {
				bEnable = false;
			}
			
			m_viewFragment.findViewById(R.id.btnSmartNoteEnhance).setEnabled(bEnable);
			m_viewFragment.findViewById(R.id.btnSmartNoteSave).setEnabled(bEnable);

			// The ad is shown only in the result view; the editor hides it along with both panels.
			autoAd(getActivity());
			SmartNoteToolbar1.setVisibility(View.VISIBLE);
			SmartNoteToolbar2.setVisibility(View.INVISIBLE);
		} else {
			AdUtil.hideAd(getActivity());
			showEnhancePanel(false);
			showAnnotationsPanel(false);
		
			SmartNoteToolbar1.setVisibility(View.INVISIBLE);
			SmartNoteToolbar2.setVisibility(View.VISIBLE);
		}
	}
	
	//
	//	Rotate SmartNoteView with specified degree.
	//
	private void rotateSmartNote(int degree) {
		// The modulo keeps the angle in 0 to 270: 270 plus a right turn of 90 gives 0.
		m_nRotateDegree = (m_nRotateDegree + degree) % 360;
		
		// Rotation is done from the editor, so the latest handle positions are taken before they
		// are turned.
		m_pointConersPos = m_ManualView.getCornersPos();
		
		//	Convert corners
		convertRotatedPos(m_pointConersPos, degree);
		convertRotatedPos(m_pointDetectedConersPos, degree);
		convertRotatedPos(m_pointExpandSourcePos, degree);
		
		//	Width and Height are swapped by the rotation.
		int temp					= m_nCurImageRealWidth;
		m_nCurImageRealWidth 		= m_nCurImageRealHeight;
		m_nCurImageRealHeight		= temp;
		
		displaySmartNoteView();
	}
	
	//
	//	Control display of enhance panel.
	//
	private void showEnhancePanel (boolean bShow) {
		LinearLayout enhanceContainer = (LinearLayout)m_viewFragment.findViewById(R.id.enhanceContainer);
		
		final View enhanceAnchor = m_viewFragment.findViewById(R.id.enhanceAnchor);
		
		if (bShow) {
			//	Prepare images
			m_bitmapOriginal 	 = getBitmapForEnhance(0);
			m_bitmapHighContrast = getBitmapForEnhance(1);
			m_bitmapModerate 	 = getBitmapForEnhance(2);
			m_bitmapGrayScale 	 = getBitmapForEnhance(3);
	        
			((CustomRadioButton)m_viewFragment.findViewById(R.id.rbEffectOriginal)).setImageBitmap(m_bitmapOriginal);
			((CustomRadioButton)m_viewFragment.findViewById(R.id.rbEffectHighContrast)).setImageBitmap(m_bitmapHighContrast);
			((CustomRadioButton)m_viewFragment.findViewById(R.id.rbEffectModerate)).setImageBitmap(m_bitmapModerate);
			((CustomRadioButton)m_viewFragment.findViewById(R.id.rbEffectGrayScale)).setImageBitmap(m_bitmapGrayScale);
		
			m_PicassoHolder.setEnhanceMode(m_nEnhanceMode);
			
			RadioGroup effectGroup = (RadioGroup)m_viewFragment.findViewById(R.id.effectGroup);
			// Checking a button other than the current one fires enhance_listener, which
			// re-renders the result with that mode.
			switch (m_nEnhanceMode) {
				case 0:
					effectGroup.check(R.id.rbEffectOriginal);
					break;
				case 1:
					effectGroup.check(R.id.rbEffectHighContrast);
					break;
				case 2:
					effectGroup.check(R.id.rbEffectModerate);
					break;
				case 3:
					effectGroup.check(R.id.rbEffectGrayScale);
					break;
				default:
					effectGroup.check(R.id.rbEffectOriginal);
					break;
			}
			
			enhanceContainer.setVisibility(View.VISIBLE);
			enhanceAnchor.setVisibility(View.VISIBLE);
		} else {
			enhanceContainer.setVisibility(View.INVISIBLE);
			enhanceAnchor.setVisibility(View.INVISIBLE);
			
			// The fields keep references to recycled bitmaps; recycleBitmap skips those already
			// recycled, so closing an already closed panel is harmless.
			recycleBitmap(m_bitmapOriginal);
			recycleBitmap(m_bitmapHighContrast);
			recycleBitmap(m_bitmapModerate);
			recycleBitmap(m_bitmapGrayScale);			
		}
	}
	
	//
	//	Control display of annotations panel.
	//
	private void showAnnotationsPanel (boolean bShow) {
		LinearLayout annotationsContainer = (LinearLayout)m_viewFragment.findViewById(R.id.annotationsContainer);
		
		final View annotationsAnchor = m_viewFragment.findViewById(R.id.annotationsAnchor);
		
		// The panel is centred on the anchor: in portrait, with the anchor at x 500 and 100 wide
		// and the panel 300 wide, the left margin is 500 + 50 - 150 = 400; in landscape the bottom
		// margin centres it vertically instead.
		if (bShow) {
			int[] anchorLocation = {-1, -1};
			annotationsAnchor.getLocationOnScreen(anchorLocation);
			
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)annotationsContainer.getLayoutParams();
			if (Util.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
				params.leftMargin = anchorLocation[0] + 
									annotationsAnchor.getMeasuredWidth() / 2 - 
									annotationsContainer.getMeasuredWidth() / 2;
			} else {
				params.bottomMargin = Util.getScreenSize(getActivity())[1] - anchorLocation[1] - 
									  annotationsAnchor.getMeasuredHeight() / 2 - 
									  annotationsContainer.getMeasuredHeight() / 2;
			}
			annotationsContainer.setLayoutParams(params);
			
			annotationsContainer.setVisibility(View.VISIBLE);
			annotationsAnchor.setVisibility(View.VISIBLE);
			
		} else {
			annotationsContainer.setVisibility(View.INVISIBLE);
			annotationsAnchor.setVisibility(View.INVISIBLE);
		}
	}
	
	//
	//	Get bitmap for each enhance mode.
	//
	private Bitmap getBitmapForEnhance(int enhance_mode) {
		// The holder renders with whatever corners were set last, so this relies on
		// getBitmapForView having run first, and it also reads m_iaSuggestSize from that run.
		m_PicassoHolder.setEnhanceMode(enhance_mode);	
		
		int degree = (m_nRotateDegree + m_nOrientation) % 360;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = m_iaSuggestSize[0];
		options.outHeight = m_iaSuggestSize[1];

		//Use a smaller size for the effect thumbnails
		int imageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);	
		// The sample size is chosen against the thumbnail dimension instead of the screen, so the
		// render is much smaller than the display bitmap.
		int nInSampleSize = ImageResizer.calculateInSampleSize(options, imageThumbSize, imageThumbSize);

		int nWidth = m_iaSuggestSize[0] / nInSampleSize;
		int nHeight = m_iaSuggestSize[1] / nInSampleSize;
		
		//Make sure the image for effect thumbnail is not smaller than required size
		int nThumbWidth  = getResources().getDimensionPixelSize(R.dimen.smartnote_enhance_effect_width);
		// If sampling went below the effect width, both sides are scaled up by the same ratio:
		// 250x187 with a 300 width gives a ratio of about 0.62 and a size of about 401x300.
		if (nWidth < nThumbWidth || nHeight < nThumbWidth) {
			float fRatio = Math.min(((float)nWidth / nThumbWidth), ((float)nHeight / nThumbWidth));
			nWidth = (int)(nWidth  / fRatio);
			nHeight = (int)(nHeight / fRatio);
		}
		Bitmap bitmap = m_PicassoHolder.getSkewedImage(nWidth, nHeight);
		if (degree != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap rotatedBitmap =
					Bitmap.createBitmap(bitmap, 0, 0, nWidth, nHeight, matrix, true);
			
			if(rotatedBitmap != bitmap) {
				if(!bitmap.isRecycled()) {
					bitmap.recycle();
					System.gc();
				}

				bitmap = rotatedBitmap;
			}
		}
		
		return bitmap;
	}
	
	//
	//	Apply effect mode.
	//
	private void applyEnhanceMode(int enhance_mode) {
		// Only the mode is stored here; the handler rebuilds the result view on its next turn.
		m_PicassoHolder.setEnhanceMode(enhance_mode);
		m_nEnhanceMode = enhance_mode;
		
		m_Handler.sendEmptyMessage(SET_SMART_NOTE_VIEW);	
	}

	//
	//	Recycle bitmaps.
	//
	private void recycleBitmap(Bitmap bitmap) {
		if(bitmap != null) {
			if(!bitmap.isRecycled()) {
        		bitmap.recycle();
        	}
		}
	}
	
	//
	//  Convert the input positions to position after rotation
	//
	private void convertRotatedPos(Point[] corner_pos, int degree) {
		// Turns are clockwise and use the current size as the size before the turn; any other
		// angle, such as 0 or 360, leaves the points where they are but still reorders them.
		if(degree == 90) {
			for(int i = 0;i < 4; ++i) {
				corner_pos[i].set(m_nCurImageRealHeight - corner_pos[i].y, corner_pos[i].x);
			}
		} else if(degree == 180) {
			for(int i = 0;i < 4; ++i) {
				corner_pos[i].set(m_nCurImageRealWidth - corner_pos[i].x, m_nCurImageRealHeight - corner_pos[i].y);
			}
		} else if(degree == 270) {
			for(int i = 0;i < 4; ++i) {
				corner_pos[i].set(corner_pos[i].y, m_nCurImageRealWidth - corner_pos[i].x);
			}
		}
		adjustPointsOrder(corner_pos);
	}
	
	//
	//	Keep original order: upper-left, upper-right, lower-right, lower-left.
	//
	private void adjustPointsOrder(Point[] corner_pos) {
		//	Adjust upper first.
		for(int i = 2; i<4; i++) {
			for(int j = 0; j<2; j++) {
				if (corner_pos[j].y > corner_pos[i].y) {
					Point temp = corner_pos[j];
					corner_pos[j] = corner_pos[i];
					corner_pos[i] = temp;
				}
			}
		}
		
		//	Adjust left and right.
		if (corner_pos[0].x > corner_pos[1].x) {
			Point temp = corner_pos[0];
			corner_pos[0] = corner_pos[1];
			corner_pos[1] = temp;
		}
		
		if (corner_pos[2].x < corner_pos[3].x) {
			Point temp = corner_pos[2];
			corner_pos[2] = corner_pos[3];
			corner_pos[3] = temp;
		}
	}
	
	//
	//  Back presses.
	//
	public void onBackPressed() {
		// Public so the hosting activity can forward its back key; the view that the process mode
		// opened in is the exit, and the other view returns to it.
		boolean bIsNeedDoAbandon = false;
		if(m_nProcessMode == 0)  {

			if (m_bIsSkew) {
				bIsNeedDoAbandon = true;	// skew to abandon; finish the current activity
			}
			else {
				// Returning to the result view this way goes through popPosState and discards the
				// corner edits.
				skewSmartNote(true);
			}
			
		} else if (m_nProcessMode == 1) {

			if (m_bIsSkew) {
				skewSmartNote(false);
			} else {
				bIsNeedDoAbandon = true;	// manual to abandon; finish the current activity
			}
		}
		
		if (bIsNeedDoAbandon) {
			// Document mode closes at once; otherwise the user chooses between discarding and
			// saving.
			popUpAbandonDialog();
		}
	}
	

	//
	//  Push current position state.
	//
	private void pushPosState() {
		// Cloning the array copies the references, so the snapshot holds the same Point objects as
		// the array it was taken from.
		m_pointBeforeEditingPos = m_pointConersPos.clone();
		m_nRotateDegreeBeforeEditing = m_nRotateDegree;
	}
	
	//
	//  Pop out before editing position state
	//
	private void popPosState() {
		// Angle that undoes the turns made while editing: saved 0 and current 90 give (0 - 90 +
		// 360) % 360 = 270.
		int degree = (m_nRotateDegreeBeforeEditing - m_nRotateDegree + 360) % 360;
		if (degree != 0) {
			convertRotatedPos(m_pointDetectedConersPos, degree);
			convertRotatedPos(m_pointExpandSourcePos, degree);
			
			//  Width and Height are swapped when rotate is 90 or 270.
			if ((degree == 90) || (degree == 270)) {
				int temp					= m_nCurImageRealWidth;
				m_nCurImageRealWidth 		= m_nCurImageRealHeight;
				m_nCurImageRealHeight		= temp;
			}
		}
		        
		// The working corners are taken back from the snapshot rather than converted, and the
		// rotation returns to its earlier value.
		m_pointConersPos = m_pointBeforeEditingPos.clone();
		m_nRotateDegree = m_nRotateDegreeBeforeEditing;
	}
	
	//
	//	Skew or not.
	//
	private void skewSmartNote(boolean bIsSkew) {
		// Entering the editor saves the state and leaving through this path restores it; the
		// Complete button leaves without restoring, so the edits are kept.
		m_bIsSkew = bIsSkew;
		if (!m_bIsSkew) {
			pushPosState();
		} else {
			popPosState();
		}
		m_Handler.sendEmptyMessage(SET_SMART_NOTE_VIEW);
		updateToolbar();
	}
	
	//
	//	OnClick listener of each button.
	//
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSmartNoteBack:{
				onBackPressed();
			}	
			break;
			// Tapping the one-line summary opens the scrolling full text, and tapping the full
			// text collapses it again.
			case R.id.textViewComments: {
				m_viewFragment.findViewById(R.id.scrollViewComments).setVisibility(View.VISIBLE);
				m_viewFragment.findViewById(R.id.textViewComments).setVisibility(View.INVISIBLE);
			}
			break;
			case R.id.textViewCommentsFull: {
				m_viewFragment.findViewById(R.id.scrollViewComments).setVisibility(View.INVISIBLE);
				m_viewFragment.findViewById(R.id.textViewComments).setVisibility(View.VISIBLE);
			}
			break;
			case R.id.btnSmartNoteSkew:{
				skewSmartNote(false);
			}
			break;
			case R.id.btnSmartNoteEnhance:{
				LinearLayout enhanceContainer = (LinearLayout)m_viewFragment.findViewById(R.id.enhanceContainer);
				showEnhancePanel(enhanceContainer.getVisibility() != View.VISIBLE);
				showAnnotationsPanel(false);
			}
			break;
			case R.id.btnSmartNoteSave:{
				
				// In document mode the output name is not replaced, so the stored output file
				// loaded by the startup task is written over.
				String FileNameByDate = Util.generateFileNameByDate();
				
				// create image folder.
				if(m_nSourceMode !=  2) {
					m_strSkewFileName = (Util.getSkewedFolderPath() + "/" + FileNameByDate + ".jpg");
				}
				Util.makeFolders(m_strSkewFileName);
				
				// From the editor, the handles are mapped back to source coordinates and handed to
				// the holder, as getBitmapForView does for the result view, and the output size is
				// read again for these corners.
				if (!m_bIsSkew) {
					// set up cropped region.
					int degree = (m_nRotateDegree + m_nOrientation) % 360;
					Point[] corners_pos = m_ManualView.getCornersPos();
					convertRotatedPos(corners_pos, 360 - degree);
					m_PicassoHolder.setCornersPos (corners_pos);
					m_PicassoHolder.setEnhanceMode(m_nEnhanceMode);
					
					m_iaSuggestSize = m_PicassoHolder.getSuggestSize();
				}				

				if (m_IsPainted) {
					m_strInkDataFileName = "." + Util.getSourceFolderPath() + "/" + FileNameByDate + ".ink";
					// On a failed write the break leaves the activity open and records nothing in
					// the database.
					if (!savePaintImage()) {
						break;
					}
				}
				else {
					if (!m_PicassoHolder.saveImage(m_strSkewFileName, m_iaSuggestSize[0], m_iaSuggestSize[1], m_iaSuggestSize[0]*4, m_nImageColorSpace)) {
						break;
					}
				}	
				
				// A stored document only has its photo row updated; the source row stays as it
				// was.
				if (m_nSourceMode == 2) {	// document
					Uri skewUri = Uri.parse(m_strSkewFileName);
					Uri inkDataUri = null;
					if (m_strInkDataFileName != null) {
						inkDataUri = Uri.parse(m_strInkDataFileName); 
					}
					m_DocManager.updatePhoto(m_nPhotoID,
											   m_pointConersPos, 
											   skewUri, 
											   m_nEnhanceMode, 
											   m_nRotateDegree,
											   inkDataUri);
				} else {
					if (!"".equals(m_strSkewFileName)) {
						
						// Without an album, a new one is created whose title is the current date
						// formatted with the pattern from the title resource.
						if(m_nAlbumID == -1) {
							String strAlbumName = new SimpleDateFormat(getResources().getString(R.string.default_album_title)).format(new Date());
							m_nAlbumID = m_DocManager.createAlbum(strAlbumName);
						}
	
						//create Source
						long sourceId;
						long photoId;
	
						Uri sourceUri 	= Uri.parse(m_strFileName);
						Uri skewUri 	= Uri.parse(m_strSkewFileName);
						Uri inkDataUri  = null;
						if (m_strInkDataFileName != null) {
							inkDataUri = Uri.parse(m_strInkDataFileName);
						}
						// The source row keeps the detected corners and the photo row the working
						// corners, both in rotated coordinates.
						sourceId = m_DocManager.createSource(sourceUri, m_pointDetectedConersPos);
						photoId = m_DocManager.createPhoto(m_nAlbumID, 	
	  														   m_pointConersPos, 
	  														   skewUri, 
	  														   m_nEnhanceMode, 
	  														   m_nRotateDegree, 
	  														   sourceId,
	  														   inkDataUri);
						m_DocManager.updateCommentsByPhoto(photoId, m_strPhotoComments);
					} else {
						Util.Log.e(TAG, "ImageUtil.saveBitmapToImage failed.");
					}
				}
	
				// The total rotation is written into the output file's EXIF data after it has been
				// saved.
				ImageUtil.setExifOrientation(m_strSkewFileName, (m_nRotateDegree + m_nOrientation) % 360); 
				
				getActivity().finish();
			}
			break;
			case R.id.btnSmartNoteAnnotations:{
				LinearLayout annotationsContainer = (LinearLayout)m_viewFragment.findViewById(R.id.annotationsContainer);
				showAnnotationsPanel(annotationsContainer.getVisibility() != View.VISIBLE);
				showEnhancePanel(false);
			}
			break;
			case R.id.btnSmartNoteRotateLeft:{
				// disable the button while rotating
				m_btnSmartNoteRotateLeft.setEnabled(false);
				rotateSmartNote(ROT_ORI.LEFT);
				m_btnSmartNoteRotateLeft.setEnabled(true);
			}
			break;
			case R.id.btnSmartNoteRotateRight:{
				rotateSmartNote(ROT_ORI.RIGHT);
			}
			break;
			// Expand moves the handles to the whole-image rectangle, Shrink back to the detected
			// corners; neither changes m_pointConersPos until the editor is read again.
			case R.id.btnSmartNoteExpand:{	
				m_ManualView.setCornersPos(m_pointExpandSourcePos);
				m_ManualView.showCorners();
				m_ManualView.invalidate();
			}
			break;
			case R.id.btnSmartNoteShrink:{
				m_ManualView.setCornersPos(m_pointDetectedConersPos);
				m_ManualView.showCorners();
				m_ManualView.invalidate();
			}
			break;			
			case R.id.btnSmartNoteComplete: {
				// Unlike the back path this keeps the edited corners and does not call
				// popPosState.
				m_bIsSkew = true;
				m_bNeedUpdatePaintCanvas = true;
				m_pointConersPos = m_ManualView.getCornersPos();
				m_Handler.sendEmptyMessage(SET_SMART_NOTE_VIEW);
				updateToolbar();
			}
			break;
			case R.id.annotationsText: {	
				Intent intentMemo = new Intent(getActivity(), TextAnnotationActivity.class);
				intentMemo.putExtra("text_annotation", m_strPhotoComments);
				// Started from the hosting activity, so the result goes to the activity, which has
				// to pass it to handleActivityResult.
				getActivity().startActivityForResult(intentMemo,REQUEST_INTENT_TEXT_MEMO);	
			}
			break;
			case R.id.annotationsInk:{	
				Intent intent = new Intent(getActivity(),FingerPaintActivity.class);
				// The paint screen receives the total rotation so its ink lines up with the turned
				// result image.
				int degree = (m_nRotateDegree + m_nOrientation) % 360;
				intent.putExtra("RotateDegree", degree);
				getActivity().startActivityForResult(intent, REQUEST_FINGERPAINT_ACTIVITY);
			}
			break;
			default:
				break;
		}
	}
	
	/**
	 * Returns false for request codes it does not own, so the hosting activity can handle those
	 * itself; a cancelled paint session leaves m_IsPainted as it was.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean bHandled = true;

		if(requestCode == REQUEST_FINGERPAINT_ACTIVITY) {
			if(resultCode == Activity.RESULT_OK) {
				m_IsPainted = true;
		        Util.Log.d(TAG, "RESULT_OK");
		    }
		    else {
		    	Util.Log.d(TAG, "RESULT_CANCEL");
		    }
		} else if (requestCode == REQUEST_INTENT_TEXT_MEMO) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				m_strPhotoComments = data.getExtras().getString("text_annotation");
				updateCommentsView();		
			}
		} else {
			bHandled = false;
		}
		
		return bHandled;
	}

	@TargetApi(16)
	private static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
		// Used on API 16 and later; the older deprecated name is used below that, as chosen in
		// updateCommentsView.
		v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}
	
	@SuppressWarnings("deprecation")
	private static void removeGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
		v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
	}

	private void appendColorEllipsisToCommentsView() {
		// Only the first line is summarised; a newline at index 0 fails the test and the whole
		// text is used.
		int newLineIndex = m_strPhotoComments.indexOf("\n");
		String summary;
		if (newLineIndex > 0) {
			summary = m_strPhotoComments.substring(0, newLineIndex);
		} else {
			summary = m_strPhotoComments;
		}
		
		// Append ellipsis to summary text
		CustomFontHtmlTextView textViewComments = (CustomFontHtmlTextView)m_viewFragment.findViewById(R.id.textViewComments);
		textViewComments.setText(summary); // set plain text to get ellipsis start
		int ellipsisStart = textViewComments.getLayout().getEllipsisStart(0);
		if (ellipsisStart > 0) {
			summary = summary.substring(0, ellipsisStart);
		}		
		// The blue "..." is added when the line was cut or more lines follow: "Meeting notes\nRoom
		// 4" is shown as "Meeting notes...".
		if (ellipsisStart > 0 || m_strPhotoComments.length() > summary.length()) {
			summary += getResources().getString(R.string.format_text_lightblue, "..."); //Append ellipsis ...
		}
		textViewComments.setHtmlText(summary);
	}

	private void updateCommentsView() {
		final CustomFontHtmlTextView textViewComments = (CustomFontHtmlTextView)m_viewFragment.findViewById(R.id.textViewComments);
		ScrollView scrollViewComments = (ScrollView)m_viewFragment.findViewById(R.id.scrollViewComments);
		
		if (m_strPhotoComments != null && !m_strPhotoComments.isEmpty()) {
			
			// Without a layout there is no ellipsis position yet, so the summary waits for the
			// next global layout and the listener removes itself to run once.
			if (textViewComments.getLayout() == null) {
				ViewTreeObserver vto = textViewComments.getViewTreeObserver();
			    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
			        public void onGlobalLayout() {
			        	SmartNoteFragment.this.appendColorEllipsisToCommentsView();
			        	if (Util.hasJellyBean()) {
							removeOnGlobalLayoutListener(textViewComments, this);
						} else {
							removeGlobalLayoutListener(textViewComments, this);
						}
			        }
			    });
			} else {
				appendColorEllipsisToCommentsView();
			}
			
			//Full version is a TextView only no HTML
			((CustomFontTextView)m_viewFragment.findViewById(R.id.textViewCommentsFull)).setText(m_strPhotoComments);
			
			// Stay scroll open status
			if (scrollViewComments.getVisibility() != View.VISIBLE && textViewComments.getVisibility() != View.VISIBLE) {
				textViewComments.setVisibility(View.VISIBLE);
			}
			else {				
				textViewComments.setVisibility(textViewComments.getVisibility());
				scrollViewComments.setVisibility(scrollViewComments.getVisibility());
			}
		} else {
			// Empty or missing text hides both comment views.
			textViewComments.setVisibility(View.INVISIBLE);
			scrollViewComments.setVisibility(View.INVISIBLE);
		}
	}	

	public boolean savePaintImage () {
		boolean result = false;
	
   		// The output is fitted within 2048x2048 before rendering.
   		float[] oriRegion = {m_iaSuggestSize[0], m_iaSuggestSize[1]};
		float[] fitResult = Util.resizeToFitRegion(oriRegion, new float[]{2048.0f, 2048.0f});
		int[] targetSize = {(int)fitResult[0], (int)fitResult[1]};
		
		Bitmap bitmap = m_PicassoHolder.getSkewedImage(targetSize[0], targetSize[1]);
		int degree = (m_nRotateDegree + m_nOrientation) % 360;
		if(bitmap != null){
			Canvas canvas = new Canvas(bitmap);
			// This bitmap is not turned, so the ink is drawn at the total rotation to match it.
			mFingerPaintManager.drawAllObject(canvas, degree);
			
			FileOutputStream outputFile = null;
			try {
				outputFile = new FileOutputStream(m_strSkewFileName);
				boolean bCompressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputFile);
				outputFile.flush();
				outputFile.close();
				// Success depends only on the JPEG compression; an exception during writing
				// returns false and Save stops.
				result = bCompressed;
			} catch (Exception e) {
				Util.Log.e(TAG, "Save painted image error");
				result = false;
				if (outputFile != null) {
					try {
						outputFile.close();
					} catch (Exception ignored) {
					}
				}
			}
			
			bitmap.recycle();
			System.gc();
			
			// Ink data is written whenever a bitmap was rendered, even if the image write failed;
			// a null bitmap returns false and writes nothing.
			mFingerPaintManager.save(m_strInkDataFileName);
		}
		
		return result;
	}
	
	public long getAlbumID() {
		
		// After Save creates a new album this returns that album's id instead of the id from the
		// extras.
		return m_nAlbumID;
	}

	public void autoAd(Activity activity) {
		if (hideAd)
			AdUtil.hideAd(activity);
		else
			AdUtil.autoAd(activity);
	}
	
	/**
	 * Hiding is permanent for this fragment, because updateToolbar calls autoAd again on every
	 * switch to the result view.
	 */
	public void closeAd(Activity activity) {
		hideAd = true;
		autoAd(activity);
	}
	
	//
	//  Pop up abandon dialog.
	//
	public void popUpAbandonDialog() {
		// Leaving a document deletes no files; otherwise both dialog buttons go to
		// dialogClickListener.
		if(m_strFromMode.equalsIgnoreCase("document")) {
			getActivity().finish();
		} else {
			Util.showAbandonDialog(getActivity(), R.string.abandon_photo, R.string.ask_abandon_photo, dialogClickListener, dialogClickListener);
		}
	}
	
	private class SmartNoteStartUpTask extends AsyncTask<Integer, Integer, Long> {
		
		@Override
		protected Long doInBackground(Integer... params) {
			// Runs off the UI thread and writes fragment fields directly; success or failure is
			// signalled through m_bIsStartupCompleted, m_bIsErrorOccurred and handler messages,
			// not through the returned value.
			Long lResult;
			// Load data from database if from "Document"
			if( m_nSourceMode == 2 ) {
				Photo skewPhoto = DocUtil.getPhoto(m_nPhotoID);
				Source sourcePhoto = DocUtil.getSource(skewPhoto.getSourceID());
				m_strFileName = sourcePhoto.getUri().toString();
		
				// original corner
				m_pointDetectedConersPos = sourcePhoto.getTags();
		
				// skewed
				m_nAlbumID = skewPhoto.getAlbumID();
				m_strSkewFileName = skewPhoto.getUri().toString();

				// corner in skewed image
				m_pointConersPos = skewPhoto.getTags();

				m_nEnhanceMode = skewPhoto.getEnhanceMode();
				m_nRotateDegree = skewPhoto.getOrientation();

				m_nOrientation  = ImageUtil.getExifOrientation(m_strFileName);
				
				m_strInkDataFileName = DocUtil.getPhotoInkUri(m_nPhotoID);
			}
			
			ImageInfo imageInfo = new ImageInfo();

			// check if image readable
			boolean bRet = m_PicassoHolder.setImageSource(m_strFileName, imageInfo);
			// A false return means the image could not be read; the error flag makes onResume show
			// the dialog again.
			if (bRet) {
				// Gain real width and height
				m_nImageColorSpace = imageInfo.colorspace;
				m_nImageRealWidth = imageInfo.width;
				m_nImageRealHeight = imageInfo.height;
				
				m_nCurImageRealWidth  = m_nImageRealWidth;
				m_nCurImageRealHeight = m_nImageRealHeight;
				
				// initialize source position for manual view
				m_pointPureSourcePos[0].set(0, 0);	// left top
				m_pointPureSourcePos[1].set(m_nImageRealWidth, 0);	// right-top
				m_pointPureSourcePos[2].set(m_nImageRealWidth, m_nImageRealHeight);	// right-bottom
				m_pointPureSourcePos[3].set(0, m_nImageRealHeight);	// left-bottom
				
				m_pointExpandSourcePos[0].set(0, 0);
				m_pointExpandSourcePos[1].set(m_nImageRealWidth, 0);
				m_pointExpandSourcePos[2].set(m_nImageRealWidth, m_nImageRealHeight);
				m_pointExpandSourcePos[3].set(0, m_nImageRealHeight);
				
				int degree = (m_nOrientation  + m_nRotateDegree ) %360;  
				   
				// Camera and gallery images take their corners from the holder and turn them into
				// display coordinates; stored documents keep their saved corners, which Save wrote
				// already turned.
				if(m_nSourceMode == 0 || m_nSourceMode == 1) {
					m_PicassoHolder.getCornersPos(m_pointDetectedConersPos);
					m_PicassoHolder.getCornersPos(m_pointConersPos);
					convertRotatedPos(m_pointDetectedConersPos,degree);
					convertRotatedPos(m_pointConersPos,degree);
				}
				    
				convertRotatedPos(m_pointExpandSourcePos,degree);        
				// The current size is swapped only after the conversions, which need the size
				// before the turn.
				if( degree == 90 || degree == 270) {
					m_nCurImageRealWidth  = m_nImageRealHeight;
					m_nCurImageRealHeight = m_nImageRealWidth;
				}
			    
			    //	Fingerpaint data
				if (m_strInkDataFileName != null) {
					// The painted flag follows whether stored ink loaded; without stored ink the
					// shared paint data is cleared.
					m_IsPainted = mFingerPaintManager.load(m_strInkDataFileName);
				} else {
					mFingerPaintManager.reset();
				}	    
					
				// The message is queued before the flags are set, but the handler only runs it on
				// its own looper after this point.
				m_Handler.sendEmptyMessage(SET_SMART_NOTE_VIEW);
				m_bIsStartupCompleted = true;
				m_SmartNoteStartUpTask = null;
				lResult = new Long(1);				
			} else {
				m_bIsErrorOccurred = true;
				m_Handler.sendEmptyMessage(SHOW_ERROR_DIALOG);
				
				lResult = new Long(1);
			}
			
			return lResult;
		}
	}	
	
	private class ActivityHandler extends Handler {
		
	    @Override
	    public void handleMessage(Message msg) {
	        switch(msg.what) {
	            // Builds the view for the current mode, updates the toolbars and closes the
	            // loading dialog if one is showing.
	            case SET_SMART_NOTE_VIEW: {
	            	displaySmartNoteView();
	    			updateToolbar();
	    			if (m_progressDlg != null) {
						m_progressDlg.dismiss();
						m_progressDlg = null;
					}
	            }
				break;
	            case SHOW_ERROR_DIALOG:{
	            	// Error text for an unreadable image, built from a format resource with the
	            	// app name filled in.
	            	String message =
	            			getResources().getString(
	            					R.string.cannot_read_image_file,
	            					getResources().getString(R.string.app_name));
	            	Util.showInfoDialog(getActivity(), R.string.error, message, onErrorClickListener);
	            }
				break;
	            default:
	            	break;
	        }
	    }
	}
	
	/**
	 * Under the clockwise mapping in convertRotatedPos, a left turn is applied as 270 degrees and
	 * a right turn as 90.
	 */
	private static class ROT_ORI {
		static public int RIGHT = 90;
		static public int LEFT = 270;
	}

}
