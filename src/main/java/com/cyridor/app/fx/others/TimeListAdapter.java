/*
 * Binds PTClusterItem entries to RecyclerView cards that show a profile's name, a greeting plus
 * description, an optional voice clip button and a swipeable image pager. Each card also lists the
 * profile's time services, an expandable details section, the distance and a relation icon with
 * follow or unfollow actions. Images are fetched on a new background thread per bind, and the
 * result reaches the pager on the UI thread only if the holder's bindToken still matches that
 * bind. Voice playback state is shared across rows through isClickMap and lastPlayManagers, and
 * clear() stops any clip still playing before it empties the list.
 */
package com.cyridor.app.fx.others;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commit451.nativestackblur.NativeStackBlur;
import com.zenmeza.baas.android.HubUser;
import com.squareup.picasso.Picasso;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.UserInfoDetails2Activity;
import com.cyridor.app.fx.PersonalDataActivity;
import com.cyridor.app.manager.PTContactManager;
import com.cyridor.app.manager.PTVoicePlayManager;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.ui.time.TimeServiceActivity;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.widget.cameraview.util.Utils;
import com.cyridor.app.widget.mapview.model.PTClusterItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeListAdapter extends RecyclerView.Adapter<TimeListAdapter.MyViewHolder> {
    private static final String Tag = "TimeListAdapter";
    private List<PTClusterItem> mDatas;

    private Activity mActivity;
    private PTAsyncImageLoader loader = new PTAsyncImageLoader();
    /**
     * Maps a profile username to true once its clip has been started by a tap, so the next tap on
     * that row stops playback instead of starting it again; showRecordPlayingView and the
     * stopPlaying callback set it back to false.
     */
    private Map<String,Boolean> isClickMap = new HashMap<String, Boolean>();

    public TimeListAdapter(Activity context) {
        this.mDatas = new ArrayList<PTClusterItem>();
        this.mActivity = context;
    }
    /**
     * The player created most recently by showRecordPlayingView; it is paused before a new one is
     * built and stopped by clear().
     */
    private PTVoicePlayManager lastPlayManagers;
    /**
     * Copies the entries into the adapter's own list, so later changes to newData do not reach the
     * rows; null simply leaves the list empty.
     */
    public void setData(List<PTClusterItem> newData) {
        mDatas.clear();
        if (newData != null) {
            mDatas.addAll(newData);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        if (lastPlayManagers != null && lastPlayManagers.isPlaying())
            lastPlayManagers.stopPlayVoice();
        lastPlayManagers = null;
        mDatas.clear();
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false gives the row the parent's layout params and leaves it
        // to RecyclerView to add the view.
        final MyViewHolder holder = new MyViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.time_profile_list_item, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int i) {
        PTClusterItem item = mDatas.get(i);
        final PTProfile timeProfile = item.getTimeProfile();
        // Items without a profile are skipped, so their holder keeps whatever its views already
        // showed.
        if(timeProfile != null) {
            View view = holder.view;

            View topPlaceholder = view.findViewById(R.id.placeholder_top);
            // INVISIBLE keeps the placeholder's space, so only the first card gets a gap above it;
            // GONE removes that space for every other row.
            if(i == 0)
                topPlaceholder.setVisibility(View.INVISIBLE);
            else
                topPlaceholder.setVisibility(View.GONE);

            TextView tv_personal_name = (TextView) view.findViewById(R.id.tv_personal_name);
            tv_personal_name .setText(timeProfile.getNickname());
            View tv_myself_describe_layout = view.findViewById(R.id.tv_myself_describe_layout);
            TextView tv_myself_describe= (TextView) view.findViewById(R.id.tv_myself_describe);
            if(timeProfile.getDescription() != null && timeProfile.getDescription().length() > 0 ) {
                tv_myself_describe_layout.setVisibility(View.VISIBLE);
                String hello_everyone = DemoApplication.getInstance().getResources().getString(R.string.personal_data_hello_everyone);
                SpannableString styledText = new SpannableString(hello_everyone + timeProfile.getDescription());
                // Styles characters 0 to 2 of the combined text with style0; the range is fixed at
                // three characters whatever the greeting's length.
                styledText.setSpan(new TextAppearanceSpan(DemoApplication.getInstance(), R.style.style0),0,3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_myself_describe.setText(styledText, TextView.BufferType.SPANNABLE);
            }else {
                // The layout is hidden here, yet the fallback greeting is still written into the
                // text view.
                tv_myself_describe_layout.setVisibility(View.GONE);
                String hello_everyone_mo = DemoApplication.getInstance().getResources().getString(R.string.personal_data_hello_everyone_mo);
                tv_myself_describe.setText(hello_everyone_mo);
            }
            final View btn_sound = view.findViewById(R.id.btn_sound);

            // A clip counts as present only when the URL is longer than three characters and the
            // duration is non-zero.
            if(timeProfile.getDesAudioUrl() != null && (timeProfile.getDesAudioUrl().length() > 3) && timeProfile.getDesAudioDuration() != 0){
                btn_sound.setVisibility(View.VISIBLE);
                btn_sound.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Log.i("TimeListAdapter","btn_sound onClick");
                        // The same test is repeated at tap time against the profile object
                        // captured at bind.
                        if(timeProfile.getDesAudioUrl() != null && (timeProfile.getDesAudioUrl().length() > 3) && timeProfile.getDesAudioDuration() != 0) {
                            String voiceUrl = timeProfile.getDesAudioUrl();
                            int voiceLength = timeProfile.getDesAudioDuration();
                            // The cache file name is the URL text after the last slash, so
                            // a/b/voice1.amr gives voice1.amr; with no slash, lastIndexOf returns
                            // -1 and the whole string is used.
                            String voiceName1 = voiceUrl.substring(voiceUrl.lastIndexOf("/")+1);
                            String cacheVoicePath = DemoApplication.getInstance().getCacheDir() + "/" + voiceName1 ;
                            String voiceName = voiceName1;
                            String voicePath = cacheVoicePath;
                            Log.i("TimeListAdapter", "cacheVoicePath="+cacheVoicePath+"  ,voiceName="+voiceName1);

                            // Utils.saveOOSFile is called with the name and cache path only when
                            // that path does not exist yet; playback below uses the same path
                            // either way.
                            if(!isExistsFile(cacheVoicePath)) {
                                Utils.saveOOSFile(DemoApplication.getInstance(), voiceName, voicePath);
                            }
                            int length = voiceLength;

                            // Shows a toast instead of playing when the duration is zero or when
                            // the name or path is three characters or shorter.
                            if(length ==0 ||voicePath == null || voicePath.length() <= 3 || voiceName == null || voiceName.length() <= 3) {
                                DemoApplication.showToast(mActivity, R.string.no_record_voice, true);
                            } else {
                                // A missing map entry counts as not started; true means this
                                // user's clip was started, so the tap stops the current player.
                                Boolean mo = isClickMap.get(timeProfile.getUsername());
                                if(mo != null &&mo) {
                                    if(lastPlayManagers != null && lastPlayManagers.isPlaying())
                                        lastPlayManagers.stopPlayVoice();
                                } else {
                                    // showRecordPlayingView pauses the previous player and resets
                                    // this user's flag to false, so the flag must be set to true
                                    // after that call, not before.
                                    PTVoicePlayManager voicePlayManagers = showRecordPlayingView(timeProfile.getUsername(), btn_sound, length, voicePath, voiceName);
                                    isClickMap.put(timeProfile.getUsername(), true);
                                    // Resumes when the new player reports it is already playing;
                                    // otherwise starts it on the cached file.
                                    if (voicePlayManagers.isPlaying()) {
                                        voicePlayManagers.resume();
                                    } else {
                                        voicePlayManagers.playVoice(voicePath);
                                    }
                                }
                            }
                        }
                    }
                });
            }else{
                btn_sound.setVisibility(View.GONE);
            }
            // The avatar goes first when it is longer than three characters, then every user icon;
            // index 0 feeds both the portrait and the blurred first page.
            final ArrayList<String> images = new ArrayList<>();
            if(timeProfile.getAvator() != null && timeProfile.getAvator().length() > 3) {
                images.add(timeProfile.getAvator());
            }
            if(timeProfile.getUserIcon() != null && timeProfile.getUserIcon().size() > 0) {
                for (String userItem : timeProfile.getUserIcon() ) {
                    images.add(userItem);
                }
            }
            final CircleImageView iv_personal_portrait = (CircleImageView) view.findViewById(R.id.iv_personal_portrait);
            final View info_layout = view.findViewById(R.id.info_layout);
            // Clearing the bitmap keeps a recycled row from showing the previous profile's
            // portrait; the portrait is filled in again only from onPageScrolled.
            iv_personal_portrait.setImageBitmap(null);
            final ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);

            // onPageScrolled reports the leftmost visible page, so during a swipe from page 0 to 1
            // the position stays 0 and the portrait and info block remain visible until page 1
            // settles. The portrait is reloaded from the first image on every scroll callback.
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    Log.e(Tag, "position" + position + "positionOffset" + positionOffset + "positionOffsetPixels=" + positionOffsetPixels+"pos="+position);
                    if (images != null && images.size() > 0) {
                        Utils.getUriToView(DemoApplication.getInstance(), images.get( 0), iv_personal_portrait);
                    } else
                        iv_personal_portrait.setImageResource(R.drawable.my_login_img_default);

                    if(position ==0) {
                        iv_personal_portrait.setVisibility(View.VISIBLE);
                        info_layout.setVisibility(View.VISIBLE);
                    }
                    else{
                        iv_personal_portrait.setVisibility(View.GONE);
                        info_layout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    Log.e(Tag, "position"+position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    Log.e(Tag, "state==="+state);
                }
            });

            View btn_show_profile = view.findViewById(R.id.btn_show_profile);
            btn_show_profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, UserInfoDetails2Activity.class);
                    // The profile is handed over through a static setter before the activity
                    // starts; the extras carry only the username, nickname and relation code.
                    PersonalDataActivity.setStaticProfile(timeProfile);
                    intent.putExtra("user_name", timeProfile.getUsername());
                    intent.putExtra("nick_name",timeProfile.getNickname());
                    intent.putExtra("relation", PTContactManager.getInstance().RelationThisPerson(timeProfile
                            .getUsername()));
                    mActivity.startActivity(intent);
                }
            });

            // Filled by the loader thread below and read by the pager adapter, which is set only
            // after the thread has finished adding to it.
            final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
            final PagerAdapter adapter = new PagerAdapter() {

                @Override
                public int getCount() {
                    // With no bitmaps there is still one page, so the pager shows a placeholder
                    // instead of nothing.
                    return (bitmaps != null && bitmaps.size()>0) ? bitmaps.size() : 1;
                }

                @Override
                public boolean isViewFromObject(View arg0, Object arg1) {
                    return arg0 == arg1;
                }

                @Override
                public void destroyItem(ViewGroup container, int position,
                                        Object o) {
                    // Pages are the ImageViews themselves, which matches the identity test in
                    // isViewFromObject.
                    container.removeView((View) o);
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position){

                    ImageView im = new ImageView(DemoApplication.getInstance());
                    im.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    im.setBackgroundResource(R.drawable.actionbar_bg_shadows);
                    if(bitmaps != null &&bitmaps.size() >0) {

                        // A null entry marks an image that failed to load; it gets the default
                        // picture so the remaining pages keep their positions.
                        if(bitmaps.get(position) != null)
                            im.setImageBitmap(bitmaps.get(position));
                        else   {
                            im.setImageResource(R.drawable.my_login_img_default);
                        }
                    }else{
                        // Reached when the list is empty, giving the single placeholder page a
                        // plain colour.
                        im.setImageResource(R.color.gainsboro);
                    }
                    container.addView(im);

                    return im;
                }

            };

            // A fresh token is made for each bind. If the holder is bound again, say from item 3
            // to item 9 while item 3's images still load, holder.bindToken changes and the older
            // thread's result is dropped on the UI thread.
            final Object bindToken = new Object();
            holder.bindToken = bindToken;
            // Picasso's get() loads synchronously and may not be called on the main thread, which
            // is why all images are fetched on this separate thread.
            new Thread(){
                @Override
                public void run()
                {
                    if(images != null && images.size() > 0) {
                        for (int i = 0; i < images.size(); i++) {
                            String photoName = images.get(i).substring(images.get(i).lastIndexOf("/")+1);
                            // Cache files are named from the URL's last path segment plus .jpg, so
                            // a/b/p1 becomes p1.jpg in the cache directory.
                            String cachePath = DemoApplication.getInstance().getCacheDir() + "/" + photoName +".jpg";
                            Log.i("TimeListAdapter", "cachePath=" + cachePath + "  ,photoName=" + photoName);
                            Bitmap bitmap = null;
                            try {
                                if (isExistsFile(cachePath)) {
                                    Log.i("TimeListAdapter", "从cache文件中加载");
                                    bitmap = Picasso.with(DemoApplication.getInstance()).load(new File(cachePath)).get();
                                } else {
                                    Log.i("TimeListAdapter", "从网上中加载 i="+i);
                                    Log.i("TimeListAdapter", "从网上中加载 images.get(i)="+images.get(i));
                                    // Image strings of three characters or fewer load the bundled
                                    // default picture instead.
                                    if (images.get(i)!= null && images.get(i).length() > 3) {
                                        bitmap = Picasso.with(DemoApplication.getInstance()).load(images.get(i)).get();
                                    } else {
                                        bitmap = Picasso.with(DemoApplication.getInstance()).load(R.drawable.my_login_img_default).get();
                                    }
                                }
                            } catch (IOException e) {
                                // On IOException the bitmap stays null and is still added below,
                                // which keeps bitmaps index-aligned with images.
                                e.printStackTrace();
                            }

                            // The first image is shown blurred as the background
                            if (i == 0 && bitmap != null) {
                                // NativeStackBlur.process with radius 70 returns the blurred
                                // bitmap that replaces the loaded one; later images stay sharp.
                                Bitmap bmBlur = NativeStackBlur.process(bitmap, 70);
                                bitmap = bmBlur;
                            }
                            bitmaps.add(bitmap);
                        }
                    }

                    // Each loop pass adds exactly one entry, nulls included, so the sizes match
                    // once the loop completes; with no images both are 0 and the placeholder
                    // adapter is still set.
                    if (bitmaps.size() == images.size()) {
                        // Nothing is posted once the activity is finishing.
                        if (mActivity != null && !mActivity.isFinishing()) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The holder has been rebound since this thread started, so
                                    // this adapter belongs to another item.
                                    if (holder.bindToken != bindToken)
                                        return;
                                    Log.i("TimeListAdapter","viewPager.setAdapter");
                                    viewPager.setAdapter(adapter);
                                }
                            });
                        }
                    }
                    super.run();

                }
            }.start();

            //动态添加listView
            LinearLayout sub_service_layout = (LinearLayout)view.findViewById(R.id.sub_service_layout);
            // Recycled rows still hold the service views of their previous binding, and without
            // this they would pile up.
            sub_service_layout.removeAllViews();
            final List<PTTimeService> list = timeProfile.getListTimeService();
            if(list != null && list.size() > 0) {
                for (final PTTimeService timeService : list) {
                    View timeView = View.inflate(mActivity, R.layout.time_profile_inner_list_item, null);
                    sub_service_layout.addView(timeView);

                    TextView tagView = (TextView) timeView.findViewById(R.id.tag);
                    tagView.setText(timeService.getTag());

                    TextView price = (TextView) timeView.findViewById(R.id.price);
                    // Formats the price with two decimals after a yuan sign, so 12.5 gives ￥12.50
                    // and 0.5 gives ￥0.50.
                    price.setText(new DecimalFormat("￥#0.00").format(timeService.getPrice()));
                    TextView service_type = (TextView) timeView.findViewById(R.id.service_type);
                    // Type 0 shows the online label on blue, and 1 and 2 show the two visit labels
                    // on red; any other value keeps the defaults of the freshly inflated row.
                    if(timeService.getType().equals("0")){
                        service_type.setText(R.string.type_online_short);
                        service_type.setBackgroundResource(R.drawable.btn_blue_bg);
                    }else if(timeService.getType().equals("1")){
                        service_type.setText(R.string.type_go_there);
                        service_type.setBackgroundResource(R.drawable.main_red_bg);
                    }else if(timeService.getType().equals("2")){
                        service_type.setText(R.string.type_go_here);
                        service_type.setBackgroundResource(R.drawable.main_red_bg);
                    }
                    View main_body = timeView.findViewById(R.id.main_body);
                    main_body.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (mActivity != null) {
                                Intent i = new Intent(mActivity, TimeServiceActivity.class);
                                // TimeServiceActivity receives the service id and distance under
                                // these extra keys.
                                i.putExtra("KeyTimeServiceID", timeService.getId());
                                i.putExtra("KeyTimeDistance", timeService.getDistance());
                                mActivity.startActivity(i);
                            }
                        }
                    });
                }
            }
            final View info_more_layout = view.findViewById(R.id.info_more_layout);
            // isExpand lives on the profile object, so the expanded state survives scrolling and
            // rebinding.
            if(timeProfile.isExpand)
                info_more_layout.setVisibility(View.VISIBLE);
            else
                info_more_layout.setVisibility(View.GONE);

            View btn_more = view.findViewById(R.id.btn_more);
            btn_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button only expands; nothing here collapses the section again.
                    if(!timeProfile.isExpand){
                        timeProfile.isExpand = true;
                        info_more_layout.setVisibility(View.VISIBLE);
                    }
                }
            });

            // The distance is shown with two decimals and a literal m suffix, so 3.456 gives
            // 3.46m.
            TextView distance_value = (TextView) view.findViewById(R.id.distance_value);
            //远近
            distance_value.setText(new DecimalFormat("#0.00m").format(timeProfile.getDistance()));

            ImageView relation_type = (ImageView) view.findViewById(R.id.relation_type);

            // No relation action is set up for the signed-in user's own profile.
            HubUser hubUser = HubUser.current();
            if(hubUser != null && hubUser.getName()!=null && hubUser.getName().equals(timeProfile.getUsername())){
                relation_type.setVisibility(View.GONE);
            }else {
                relation_type.setVisibility(View.GONE);
                // Relation codes from PTContactManager: 1000 and 1001 get an unfollow action with
                // different icons, and 1002 and 1003 get a follow action; other codes set no icon
                // or listener.
                int relationType = PTContactManager.getInstance().RelationThisPerson(timeProfile.getUsername());
                if(relationType == 1000){
                    relation_type.setImageResource(R.drawable.contacts_mutual_fllow_icon);
                    relation_type.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PTContactManager mContactManager = PTContactManager.getInstance();
                            mContactManager.unfollowUser(timeProfile.getUsername(), new PTContactManager.ActionCallback() {
                                        @Override
                                        public void actionCallback(boolean r) {
                                            // The toast appears whatever the boolean result is,
                                            // and notifyDataSetChanged rebinds every row so the
                                            // icons reflect the new relation.
                                            DemoApplication.showToast(mActivity, R.string.cancel_attention_success, true);
                                            notifyDataSetChanged();
                                        }
                                    }
                            );
                        }
                    });
                }else if(relationType == 1001){
                    relation_type.setImageResource(R.drawable.contacts_already_fllow_icon);
                    relation_type.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PTContactManager mContactManager = PTContactManager.getInstance();
                            mContactManager.unfollowUser(timeProfile.getUsername(), new PTContactManager.ActionCallback() {
                                        @Override
                                        public void actionCallback(boolean r) {
                                            DemoApplication.showToast(mActivity, R.string.cancel_attention_success, true);
                                            notifyDataSetChanged();
                                            // Unlike the 1000 case, this path also sends the
                                            // CTtime.broadcast.notify broadcast with a data extra,
                                            // so any registered receiver can react.
                                            Intent intent = new Intent("CTtime.broadcast.notify");
                                            intent.putExtra("data", "yes i am data");
                                            TimeListAdapter.this.mActivity.sendBroadcast(intent);
                                        }
                                    }
                            );
                        }
                    });

                }else if(relationType == 1002 || relationType == 1003){
                    relation_type.setImageResource(R.drawable.contacts_add_fllow_icon);
                    relation_type.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PTContactManager mContactManager = PTContactManager.getInstance();
                            mContactManager.followUser(timeProfile.getUsername(), new PTContactManager.ActionCallback() {
                                @Override
                                public void actionCallback(boolean result) {
                                    // As in the unfollow callbacks, the result flag is not
                                    // consulted before the success toast.
                                    DemoApplication.showToast(mActivity, R.string.add_friend_success, true);
                                    notifyDataSetChanged();
                                    Intent intent = new Intent("CTtime.broadcast.notify");
                                    intent.putExtra("data", "yes i am data");
                                    TimeListAdapter.this.mActivity.sendBroadcast(intent);
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * view is the inflated row, and bindToken identifies the most recent bind so background loads
     * can tell whether they are stale.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        View view;
        Object bindToken;

        public MyViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }

    /**
     * Returns true only for a path that exists; any exception while checking is reported as false.
     */
    public boolean isExistsFile(String cachePath){
        try {
            File f=new File(cachePath);
            if(f.exists()) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Pauses the previous player before building a new one, so only the newest clip keeps going,
     * and resets this user's flag; the onClick caller sets the flag back to true afterwards.
     */
    private PTVoicePlayManager showRecordPlayingView(final String userID, final View btn_sound, int length, final String voicePath, final String voiceName){

        if (lastPlayManagers != null)
            lastPlayManagers.pause();
        isClickMap.put(userID, false);
        PTVoicePlayManager playManagers = new PTVoicePlayManager(mActivity,new PTVoicePlayManager.OnPlayCallback() {
            @Override
            public void startPlaying() {
                Log.i("TimeListAdapter", "startPlaying");
                // While the clip plays, the button shows the stop icon; stopPlaying restores the
                // play icon and clears the flag, so the next tap starts playback again.
                btn_sound.setBackgroundResource(R.drawable.voice_icon_stop);
            }
            @Override
            public void stopPlaying() {
                Log.i("TimeListAdapter", "stopPlaying");
                btn_sound.setBackgroundResource(R.drawable.voice_icon_play);
                isClickMap.put(userID, false);
            }
            @Override
            public void onPause() {
                Log.i("TimeListAdapter", "onPause");
            }
            @Override
            public void onResume() {
                Log.i("TimeListAdapter", "onResume");
            }
        });
        // Stored so that a later tap or clear() can reach this player.
        lastPlayManagers = playManagers;
        return lastPlayManagers;
    }
}
