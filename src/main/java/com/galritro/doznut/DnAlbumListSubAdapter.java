/*
 * Binds an album grid in which each list row holds up to three images (left, center, right) of one
 * DnAlbumListSubData and lets the user check images for upload. Checking a box runs setCheckList,
 * which records the state per row position and file id, keeps the picks in the order they were
 * made, writes each pick's running number on its badge, and reports the total to
 * ActAlbumListSub.updateUploadCnt. Picks are capped at 20, or 1 when the album type is "join"; a
 * pick over the cap is unchecked again with a toast. getView must bind a position before its boxes
 * can be toggled, since setCheckList reads the check map that getView creates. The static
 * uploadCntLinkedListImagePath holds the checked ids with their file paths in pick order.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DnAlbumListSubAdapter extends BaseAdapter {

	private Activity                                albumListSubAdapterAct;
	private ActAlbumListSub                         albumListSubAct;
	private ClsDn                                   dn                      = null;
	private ClsSetting                              setting                 = null;
	/**
	 * Holder of the row most recently inflated or bound; setImgLayout works on this field, so it
	 * must be assigned before that call.
	 */
	private viewHolder                              viewHolder;

	private List<DnAlbumListSubData>                listSubDatas            = null;

	public static ArrayList<String>                 leftImgArray            = new ArrayList<String>();
	public static ArrayList<String>                 centerImgArray          = new ArrayList<String>();
	public static ArrayList<String>                 rightImgArray           = new ArrayList<String>();

	private DisplayImageOptions                     options;
	/**
	 * Check state per row position; each inner map is keyed by that row's three file ids. It is
	 * created on a position's first bind and updated by setCheckList.
	 */
	private HashMap<Integer, HashMap<String, Boolean>> isCheckListArray;
	/**
	 * File id to the badge background and badge text of the slot that displayed that id in its
	 * latest bind; setCheckList looks these views up by id.
	 */
	private HashMap<String, FrameLayout>            uploadCntBackList;
	private HashMap<String, TextView>               uploadCntList;
	/**
	 * Checked ids in pick order, each with its badge text view; its size is the pick count
	 * reported to the activity.
	 */
	private LinkedHashMap<String, TextView>         uploadCntLinkedList;
	/**
	 * File id to file path for every image bound so far, the source of the paths copied into
	 * uploadCntLinkedListImagePath on a check.
	 */
	private LinkedHashMap<String, String>           uploadCntLinkedListImageArray;
	/**
	 * Checked ids with their paths in pick order; the constructor replaces it with an empty map,
	 * so building a new adapter drops earlier picks from it.
	 */
	public static LinkedHashMap<String, String>     uploadCntLinkedListImagePath = null;
	/**
	 * Checked id to its number as text, e.g. "1" for the first pick; getView restores badge text
	 * from it when a row is bound again.
	 */
	private LinkedHashMap<String, String>           uploadCnt;

	/**
	 * Upper bound on picks; setCheckList undoes the pick that would make the count exceed it.
	 */
	private int                                     maxUploadCnt            = 20;
	/**
	 * Cell edge in pixels, one third of the screen width.
	 */
	private int                                     layoutSize;

	/**
	 * Sets up helpers and empty tracking maps, configures the shared image loader and measures the
	 * cell size. It reads ActAlbumListSub.albumListSubAct at this moment, so that static must
	 * already point at the live activity, which later receives every count update.
	 */
	DnAlbumListSubAdapter(Activity act, List<DnAlbumListSubData> data) {
		this.albumListSubAdapterAct = act;

		if(null == dn) {
			dn                                                              = new ClsDn(albumListSubAdapterAct);
		}

		if(null == setting) {
			setting                                                         = new ClsSetting(albumListSubAdapterAct);
		}

		if(null == listSubDatas) {
			this.listSubDatas                                               = data;
		}

		// The "join" album type allows a single pick, so a second check is undone in setCheckList.
		if("join".contentEquals(setting.getAlbumType())) {
			maxUploadCnt                                                    = 1;
		}

		albumListSubAct                                                     = ActAlbumListSub.albumListSubAct;
		isCheckListArray                                                    = new HashMap<>();
		uploadCntBackList                                                   = new HashMap<>();
		uploadCntList                                                       = new HashMap<>();
		uploadCntLinkedList                                                 = new LinkedHashMap<>();
		uploadCntLinkedListImageArray                                       = new LinkedHashMap<>();
		uploadCntLinkedListImagePath                                        = new LinkedHashMap<>();
		uploadCnt                                                           = new LinkedHashMap<>();

		// Nine loader threads at reduced priority, LIFO order so the most recently requested
		// images load first, a 50 MB disk cache named by the MD5 of the URI, and one in-memory
		// size per image.
		ImageLoaderConfiguration imageLoaderConfiguration                   = new ImageLoaderConfiguration.Builder(albumListSubAdapterAct)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.threadPoolSize(9)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCacheSize(50 * 1024 * 1024)
				.build();

		// ImageLoader is a process-wide singleton; Universal Image Loader keeps its first
		// configuration and only logs a warning on later init calls, so this configuration applies
		// only if no earlier init happened.
		ImageLoader.getInstance().init(imageLoaderConfiguration);

		// Example: a 1080-pixel-wide screen gives 360-pixel square cells.
		layoutSize                                                          = setImgSize(3);

		// Shows a placeholder while loading, caches in memory and on disk, and rotates by the
		// photo's EXIF orientation.
		options                                                             = new DisplayImageOptions.Builder()
																				.showImageOnLoading(R.mipmap.album_loding_mg)
																				.cacheInMemory(true)
																				.cacheOnDisk(true)
																				.considerExifParams(true)
																				.build();

	}

	@Override
	public int getCount() {
		return listSubDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return listSubDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Both view-type methods defer to BaseAdapter, which reports a single view type, so any
	 * recycled row view can serve any position.
	 */
	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}

	@Override
	public View getView(int pos, View view, ViewGroup viewGroup) {
		final DnAlbumListSubData item                                       = listSubDatas.get(pos);

		Boolean                 leftCheck                                   = false;
		Boolean                 centerCheck                                 = false;
		Boolean                 rightCheck                                  = false;

		// A new row view gets a holder, its fifteen views looked up and its three cells sized; a
		// recycled view reuses the holder stored in its tag and keeps the size set when it was
		// inflated.
		if(view == null) {
			LayoutInflater inflater                                         = (LayoutInflater) albumListSubAdapterAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			viewHolder                                                      = new viewHolder();

			view                                                            = inflater.inflate(R.layout.act_album_list_sub_item, viewGroup, false);

			viewHolder.albumListSubItemImgBackLeft                          = view.findViewById(R.id.album_list_sub_item_img_back_left);
			viewHolder.albumListSubItemImgLeft                              = view.findViewById(R.id.album_list_sub_item_img_left);
			viewHolder.albumListSubItemCheckLeft                            = view.findViewById(R.id.album_list_sub_item_check_left);
			viewHolder.albumListSubUploadCntBackLeft                        = view.findViewById(R.id.album_list_sub_upload_cnt_back_left);
			viewHolder.albumListSubUploadCntLeft                            = view.findViewById(R.id.album_list_sub_upload_cnt_left);

			viewHolder.albumListSubItemImgBackCenter                        = view.findViewById(R.id.album_list_sub_item_img_back_center);
			viewHolder.albumListSubItemImgCenter                            = view.findViewById(R.id.album_list_sub_item_img_center);
			viewHolder.albumListSubItemCheckCenter                          = view.findViewById(R.id.album_list_sub_item_check_center);
			viewHolder.albumListSubUploadCntBackCenter                      = view.findViewById(R.id.album_list_sub_upload_cnt_back_center);
			viewHolder.albumListSubUploadCntCenter                          = view.findViewById(R.id.album_list_sub_upload_cnt_center);

			viewHolder.albumListSubItemImgBackRight                         = view.findViewById(R.id.album_list_sub_item_img_back_right);
			viewHolder.albumListSubItemImgRight                             = view.findViewById(R.id.album_list_sub_item_img_right);
			viewHolder.albumListSubItemCheckRight                           = view.findViewById(R.id.album_list_sub_item_check_right);
			viewHolder.albumListSubUploadCntBackRight                       = view.findViewById(R.id.album_list_sub_upload_cnt_back_right);
			viewHolder.albumListSubUploadCntRight                           = view.findViewById(R.id.album_list_sub_upload_cnt_right);

			setImgLayout(layoutSize);

			view.setTag(viewHolder);
		}
		else {
			viewHolder = (DnAlbumListSubAdapter.viewHolder) view.getTag();
		}

		HashMap<String, Boolean> isCheckArray                               = new HashMap<>();

		// The first bind of a position creates its check map with all three ids unchecked; later
		// binds keep the stored map, and the empty map built above is dropped at the reassignment
		// below.
		if(!isCheckListArray.containsKey(pos)){
			isCheckArray.put(
					item.getLeftImageFileId(),
					false
			);
			isCheckArray.put(
					item.getCenterImageFileId(),
					false
			);
			isCheckArray.put(
					item.getRightImageFileId(),
					false
			);

			isCheckListArray.put(pos, isCheckArray);
		}

		if(!uploadCntBackList.containsKey(pos)) {
			// Points each id at the badge views of the slot now showing it, so setCheckList
			// updates the views that are on screen.
			uploadCntBackList.put(item.getLeftImageFileId(), viewHolder.albumListSubUploadCntBackLeft);
			uploadCntBackList.put(item.getCenterImageFileId(), viewHolder.albumListSubUploadCntBackCenter);
			uploadCntBackList.put(item.getRightImageFileId(), viewHolder.albumListSubUploadCntBackRight);
		}

		if(!uploadCntList.containsKey(pos)) {
			uploadCntList.put(item.getLeftImageFileId(), viewHolder.albumListSubUploadCntLeft);
			uploadCntList.put(item.getCenterImageFileId(), viewHolder.albumListSubUploadCntCenter);
			uploadCntList.put(item.getRightImageFileId(), viewHolder.albumListSubUploadCntRight);
		}
		// Each badge is tagged with the image id that it shows now.
		viewHolder.albumListSubUploadCntLeft.setTag(item.getLeftImageFileId());
		viewHolder.albumListSubUploadCntCenter.setTag(item.getCenterImageFileId());
		viewHolder.albumListSubUploadCntRight.setTag(item.getRightImageFileId());

		// Records id to path for all three slots, including ones whose path is empty, so a later
		// check can copy the path into uploadCntLinkedListImagePath.
		uploadCntLinkedListImageArray.put(
				item.getLeftImageFileId(),
				item.getLeftImageFilePath()
		);
		uploadCntLinkedListImageArray.put(
				item.getCenterImageFileId(),
				item.getCenterImageFilePath()
		);
		uploadCntLinkedListImageArray.put(
				item.getRightImageFileId(),
				item.getRightImageFilePath()
		);

		isCheckArray                                                        = isCheckListArray.get(pos);
		// One tag map is shared by the row's three boxes; its "albumListSubUploadCnt" entry ends
		// as the last bound slot's badge, but the listener reads only "pos", which is the same for
		// all three.
		HashMap<String, Object> tag                                         = new HashMap<>();

		/* LEFT */
		viewHolder.albumListSubItemImgBackLeft.setVisibility(View.GONE);
		// A null or empty path leaves the slot hidden; the hide just above also clears whatever a
		// recycled view showed in this slot.
		if(item.getLeftImageFilePath() != null && !"".contentEquals(item.getLeftImageFilePath())) {
			viewHolder.albumListSubItemImgBackLeft.setVisibility(View.VISIBLE);
			String leftFilePath                                             = "file://" + item.getLeftImageFilePath();

			tag.put("pos", pos);
			tag.put("albumListSubUploadCnt", viewHolder.albumListSubUploadCntLeft);

			ImageLoader.getInstance().displayImage(leftFilePath, viewHolder.albumListSubItemImgLeft, options);

			// The listener and tag are set before setChecked, so if the recycled box's state
			// differs, setCheckList runs for this row with the value already stored, which leaves
			// the picks and their numbers unchanged.
			viewHolder.albumListSubItemCheckLeft.setOnCheckedChangeListener(checkedListener);
			viewHolder.albumListSubItemCheckLeft.setTag(tag);

			leftImgArray.add(leftFilePath);

			// The badge background follows the stored state, and a checked slot takes its number
			// from uploadCnt, so numbers survive view recycling.
			leftCheck                                                       = isCheckArray.get(item.getLeftImageFileId());
			viewHolder.albumListSubItemCheckLeft.setChecked(leftCheck);

			uploadCntBackList.get(item.getLeftImageFileId()).setVisibility((leftCheck) ? View.VISIBLE : View.GONE);

			if(leftCheck) {
				viewHolder.albumListSubUploadCntLeft.setText(uploadCnt.get(item.getLeftImageFileId()));
			}
		}

		/* CENTER */
		viewHolder.albumListSubItemImgBackCenter.setVisibility(View.GONE);
		// Same steps as the left slot, with the center views and id.
		if(item.getCenterImageFilePath() != null && !"".contentEquals(item.getCenterImageFilePath())) {
			viewHolder.albumListSubItemImgBackCenter.setVisibility(View.VISIBLE);
			String centerFilePath                                           = "file://" + item.getCenterImageFilePath();

			tag.put("pos", pos);
			tag.put("albumListSubUploadCnt", viewHolder.albumListSubUploadCntCenter);

			ImageLoader.getInstance().displayImage(centerFilePath, viewHolder.albumListSubItemImgCenter, options);

			viewHolder.albumListSubItemCheckCenter.setOnCheckedChangeListener(checkedListener);
			viewHolder.albumListSubItemCheckCenter.setTag(tag);

			centerImgArray.add(centerFilePath);

			centerCheck                                                     = isCheckArray.get(item.getCenterImageFileId());
			viewHolder.albumListSubItemCheckCenter.setChecked(centerCheck);

			uploadCntBackList.get(item.getCenterImageFileId()).setVisibility((centerCheck) ? View.VISIBLE : View.GONE);

			if(centerCheck) {
				viewHolder.albumListSubUploadCntCenter.setText(uploadCnt.get(item.getCenterImageFileId()));
			}
		}

		/* RIGHT */
		viewHolder.albumListSubItemImgBackRight.setVisibility(View.GONE);
		// Same steps again for the right slot.
		if(item.getRightImageFilePath() != null && !"".contentEquals(item.getRightImageFilePath())) {
			viewHolder.albumListSubItemImgBackRight.setVisibility(View.VISIBLE);
			String rightFilePath                                            = "file://" + item.getRightImageFilePath();

			tag.put("pos", pos);
			tag.put("albumListSubUploadCnt", viewHolder.albumListSubUploadCntRight);

			ImageLoader.getInstance().displayImage(rightFilePath, viewHolder.albumListSubItemImgRight, options);

			viewHolder.albumListSubItemCheckRight.setOnCheckedChangeListener(checkedListener);
			viewHolder.albumListSubItemCheckRight.setTag(tag);

			rightImgArray.add(rightFilePath);

			rightCheck                                                      = isCheckArray.get(item.getRightImageFileId());
			viewHolder.albumListSubItemCheckRight.setChecked(rightCheck);

			uploadCntBackList.get(item.getRightImageFileId()).setVisibility((rightCheck) ? View.VISIBLE : View.GONE);

			if(rightCheck) {
				viewHolder.albumListSubUploadCntRight.setText(uploadCnt.get(item.getRightImageFileId()));
			}
		}

		return view;
	}

	/**
	 * Caches the five views of each of a row's three slots: cell container, image, check box,
	 * badge background and badge text.
	 */
	private class viewHolder {
		RelativeLayout  albumListSubItemImgBackLeft                          = null;
		ImageView       albumListSubItemImgLeft                              = null;
		CheckBox        albumListSubItemCheckLeft                            = null;
		FrameLayout     albumListSubUploadCntBackLeft                        = null;
		TextView        albumListSubUploadCntLeft                            = null;

		RelativeLayout  albumListSubItemImgBackCenter                        = null;
		ImageView       albumListSubItemImgCenter                            = null;
		CheckBox        albumListSubItemCheckCenter                          = null;
		FrameLayout     albumListSubUploadCntBackCenter                      = null;
		TextView        albumListSubUploadCntCenter                          = null;

		RelativeLayout  albumListSubItemImgBackRight                         = null;
		ImageView       albumListSubItemImgRight                             = null;
		CheckBox        albumListSubItemCheckRight                           = null;
		FrameLayout     albumListSubUploadCntBackRight                       = null;
		TextView        albumListSubUploadCntRight                           = null;
	}

	/**
	 * One listener serves every check box; the row position comes from the box's tag and the slot
	 * from the box's view id.
	 */
	private CheckBox.OnCheckedChangeListener checkedListener                = new CheckBox.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The position is stored in the tag as an Integer and read back through its text form.
			int pos                                                         = Integer.valueOf(((HashMap)buttonView.getTag()).get("pos").toString());

			DnAlbumListSubData item                                         = listSubDatas.get(pos);

				// Chooses the id of the slot whose box changed; a box with any other view id does
				// nothing.
				switch (buttonView.getId()) {
					case R.id.album_list_sub_item_check_left:
						setCheckList(isChecked, item.getLeftImageFileId(), pos, buttonView);
						break;
					case R.id.album_list_sub_item_check_center:
						setCheckList(isChecked, item.getCenterImageFileId(), pos, buttonView);
						break;
					case R.id.album_list_sub_item_check_right:
						setCheckList(isChecked, item.getRightImageFileId(), pos, buttonView);
						break;
				}
		}
	};

	/**
	 * Updates all pick state for one id, renumbers, enforces the cap and reports the count.
	 * Example with the cap of 20: twenty picks are numbered 1 to 20; a twenty-first check appends
	 * its id last and gets number 21, then is undone, leaving 1 to 20 intact and reporting 20.
	 */
	private void setCheckList(Boolean isChecked, String imgId, Integer pos, CompoundButton buttonView) {
		// Needs the map that getView created for this position; the box's tag supplies a position
		// that has been bound.
		HashMap<String, Boolean> isCheckArray                               = isCheckListArray.get(pos);
		isCheckArray.put(imgId, isChecked);
		isCheckListArray.put(pos, isCheckArray);

		// In "join" mode the badge background is not changed here; getView sets it from the stored
		// state on the next bind.
		if(!"join".contentEquals(setting.getAlbumType())) {
			uploadCntBackList.get(imgId).setVisibility((isChecked) ? View.VISIBLE : View.GONE);
		}

		// If preSize is greater than checkSize after the branch below, an uncheck removed a
		// numbered pick, which is the case the loop relabels.
		int preSize                                                         = uploadCnt.size();

		if(isChecked) {
			// A repeat check of an id already picked keeps its original place in the order.
			if(!uploadCntLinkedList.containsKey(imgId)){
				uploadCntLinkedList.put(imgId, uploadCntList.get(imgId));
				uploadCntLinkedListImagePath.put(imgId, uploadCntLinkedListImageArray.get(imgId));
			}
		}
		else {
			// Unchecking drops the id from all three pick maps; removing an id that is absent does
			// nothing.
			uploadCntLinkedList.remove(imgId);
			uploadCnt.remove(imgId);
			uploadCntLinkedListImagePath.remove(imgId);
		}

		int checkSize                                                       = uploadCnt.size();
		// Read before the cap check, so an over-limit pick is counted here and the test below sees
		// it.
		int totalSize                                                       = uploadCntLinkedList.size();

		int num                                                             = 1;
		// Renumbers the picks in order. New entries always get their number; existing ones are
		// relabelled only after a removal, e.g. unchecking the 2nd of 3 turns the old 3 into 2.
		// Only a badge that shows the image now is written; a recycled row gets its number from
		// uploadCnt when it is bound again.
		for(Map.Entry<String, TextView> elem : uploadCntLinkedList.entrySet()) {
			TextView cntView                                                = uploadCntList.get(elem.getKey());
			boolean shown                                                   = elem.getKey().equals(cntView.getTag());
			if(!uploadCnt.containsKey(elem.getKey())) {
				if(shown) cntView.setText(String.valueOf(num));
			} else {
				if(preSize > checkSize && shown) {
					cntView.setText(String.valueOf(num));
				}
			}

			uploadCnt.put(
					elem.getKey(),
					String.valueOf(num)
			);
			num++;
		}

		// An over-limit pick is undone here. It was already numbered in uploadCnt and
		// uploadCntLinkedListImagePath above, so it is removed from those too.
		if(totalSize > maxUploadCnt) {
			// setChecked(false) does not call this method again: a CompoundButton does not call
			// its listener from within that listener's own call.
			buttonView.setChecked(false);
			// The rejected pick's badge background is hidden and its stored state is set back to
			// unchecked, so a later bind shows the box empty.
			uploadCntBackList.get(imgId).setVisibility(View.GONE);
			isCheckArray.put(imgId, false);

			if (uploadCntLinkedList.containsKey(imgId)) {
				uploadCntLinkedList.remove(imgId);
			}
			uploadCnt.remove(imgId);
			uploadCntLinkedListImagePath.remove(imgId);

			// The toast text is the cap followed by the "max_upload_cnt" text from ClsLang.
			ClsLang lang                                                    = new ClsLang(albumListSubAdapterAct);
			dn.showToast(albumListSubAdapterAct, maxUploadCnt + lang.getLang("max_upload_cnt"));

			totalSize                                                       = maxUploadCnt;
		}

		// Reports the pick count to the activity after every change, including the calls from
		// getView that change nothing.
		albumListSubAct.updateUploadCnt(totalSize);
	}

	//Image Size Setting
	private int setImgSize(int cols) {
		// Integer division drops the remainder, e.g. a width of 1081 pixels also gives 360 for
		// three columns.
		DisplayMetrics displaymetrics                                       = new DisplayMetrics();
		albumListSubAdapterAct.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenWidth                                                     = displaymetrics.widthPixels;
		return screenWidth / cols;
	}

	//이미지 레이아웃 설정
	private void setImgLayout(int size) {
		// Works on the viewHolder field, so it must follow the holder's creation in getView; the
		// three cells become squares of the given size.
		ViewGroup.LayoutParams lpLeft                                       = this.viewHolder.albumListSubItemImgBackLeft.getLayoutParams();
		ViewGroup.LayoutParams lpCenter                                     = this.viewHolder.albumListSubItemImgBackCenter.getLayoutParams();
		ViewGroup.LayoutParams lpRight                                      = this.viewHolder.albumListSubItemImgBackRight.getLayoutParams();

		lpLeft.width                                                        = size;
		lpLeft.height                                                       = size;
		lpCenter.width                                                      = size;
		lpCenter.height                                                     = size;
		lpRight.width                                                       = size;
		lpRight.height                                                      = size;

		/* Layout change */
		this.viewHolder.albumListSubItemImgBackLeft.setLayoutParams(lpLeft);
		this.viewHolder.albumListSubItemImgBackCenter.setLayoutParams(lpCenter);
		this.viewHolder.albumListSubItemImgBackRight.setLayoutParams(lpRight);
	}
}
