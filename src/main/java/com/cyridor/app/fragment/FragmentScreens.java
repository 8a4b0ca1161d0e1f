/*
 * Builds a nearby-search filter form: gender, an age range, and two tag groups whose entries come
 * from a server query and which the user toggles on and off. After the view is created, bindViews
 * wires the gender views and commit button to onClick, then fetchFilters queries the "filter"
 * collection with the map's current coordinates and hands the ids to renderTags. renderTags
 * rebuilds both tag groups and the parallel selection arrays, one int per id at the same index. On
 * commit, the chosen gender, the raw age text and the selected ids go out as an app-wide broadcast
 * rather than back to a caller.
 */
package com.cyridor.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.json.JsonArray;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.utils.ConstLabel;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.XCFlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 筛选条件界面
 */
public class FragmentScreens extends Fragment implements View.OnClickListener{

    private TextView maleView;
    private TextView femaleView;

    private EditText minAgeEdit;
    private EditText maxAgeEdit;

    private XCFlowLayout professionFlow;
    private XCFlowLayout skillFlow;

    private Button commitButton;

    /**
     * Ids shown as tags; each list is indexed in step with its views list and selection array
     * below, and fetchFilters and renderTags rebuild all three together.
     */
    ArrayList<String> professionIds=new ArrayList<String>();
    ArrayList<String> majorIds=new ArrayList<String>();

    ArrayList<TextView> professionViews=new ArrayList<TextView>();
    ArrayList<TextView> majorViews=new ArrayList<TextView>();

    /**
     * One flag per tag, 1 for selected and 0 for not; null until renderTags first runs, which the
     * commit handler checks for.
     */
    int[] professionSelected;
    int[] majorSelected;

    /**
     * Stays 2 until a gender view is tapped, after which onClick sets it to 1 for
     * nearby_screens_sex_1 or 0 for nearby_screens_sex_0; the value is sent as is, so receivers
     * get 2 when the user picks neither.
     */
    private int gender=2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.nearby_screens_layout,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound first, since the fetch callback ends in renderTags, which adds tags
        // to the flow layouts found here.
        bindViews(view);
        fetchFilters();
    }

    private void fetchFilters(){

        // Clearing before the request means a failed request leaves both lists empty while the
        // previously rendered tags stay on screen, because only renderTags removes them.
        if(professionIds!=null){
            professionIds.clear();
        }
        if(majorIds!=null){
            majorIds.clear();
        }

        // The where clause carries only the map's static longitude and latitude as a JSON string;
        // which documents match is decided by the server.
        JsonObject json = new JsonObject();
        json.put("lng", FragmentMap.longitude);
        json.put("lat", FragmentMap.latitude);

        HubDocument.fetchAll("filter", HubQuery.builder()
                .where(json.toString())
                .orderBy("_creation_date desc")
                .criteria(), new HubHandler<List<HubDocument>>() {
            @Override
            public void handle(HubResult<List<HubDocument>> result) {

                // A null or failed result returns here without calling renderTags.
                if(result==null||!result.isSuccess())return;

                List<HubDocument> res = result.value();

                // Documents are picked by position in the newest-first list, not by content: the
                // first supplies the "major" array and the second the "pro" array. With a single
                // document the profession list stays empty; with none, both do.
                HubDocument major=res.size()>0?res.get(0):null;

                JsonArray majorArr=major!=null?major.getArray("major"):null;
                if(majorArr!=null){
                    if(majorArr.size()>0){
                        for(int i=0;i<majorArr.size();i++){
                            JsonObject majorItem=majorArr.getObject(i);
                            // Only each item's _id is kept, and it is also the text shown on its
                            // tag.
                            majorIds.add(majorItem.getString("_id"));
                        }
                    }
                }

                HubDocument professional=res.size()>1?res.get(1):null;

                JsonArray proArr=professional!=null?professional.getArray("pro"):null;
                if(proArr!=null){
                    if(proArr.size()>0){
                        for(int i=0;i<proArr.size();i++){
                            JsonObject proItem=proArr.getObject(i);
                            professionIds.add(proItem.getString("_id"));
                        }
                    }
                }

                renderTags();
            }
        });
    }

    private void bindViews(View v){
        maleView= (TextView) v.findViewById(R.id.nearby_screens_sex_1);
        femaleView= (TextView) v.findViewById(R.id.nearby_screens_sex_0);

        minAgeEdit= (EditText) v.findViewById(R.id.nearby_screens_old_1_et);
        maxAgeEdit= (EditText) v.findViewById(R.id.nearby_screens_old_2_et);

        professionFlow= (XCFlowLayout) v.findViewById(R.id.nearby_screens_profession_xfl);
        skillFlow= (XCFlowLayout) v.findViewById(R.id.nearby_screens_skills_xfl);

        commitButton= (Button) v.findViewById(R.id.nearby_screens_commit_btn);

        maleView.setOnClickListener(this);
        femaleView.setOnClickListener(this);
        commitButton.setOnClickListener(this);
    }

    void renderTags(){

        // Views are cleared and rebuilt from scratch so list positions keep matching the id
        // indices stored as tags.
        if(professionViews!=null){
            professionViews.clear();
        }
        if(majorViews!=null){
            majorViews.clear();
        }

        ViewGroup.MarginLayoutParams param=new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT,ViewGroup.MarginLayoutParams.WRAP_CONTENT);
        // Items are inflated with a null parent, so their root layout params are not applied; the
        // shared wrap-content param object sizes each item when it is added.
        LayoutInflater inflater = LayoutInflater.from(TimeApplication.getInstance().getApplicationContext());

        if(professionFlow!=null){
            professionFlow.removeAllViews();
        }

        // Fresh arrays reset every selection, so a re-render forgets what the user had picked.
        majorSelected=new int[majorIds.size()];
        for(int i=0;i<majorSelected.length;i++){
            majorSelected[i]=0;
        }

        professionSelected=new int[professionIds.size()];
        for(int i=0;i<professionSelected.length;i++){
            professionSelected[i]=0;
        }

        for(int i=0;i<professionIds.size();i++){
            View itemView=inflater.inflate(R.layout.nearby_screens_profession_item,null);
            TextView textView= (TextView) itemView.findViewById(R.id.nearby_screens_profession_item_tv);
            textView.setText(professionIds.get(i));
            // The index is stored as a string tag so the click handler can find its own entry; for
            // example the third tag carries "2" and toggles professionSelected[2] and
            // professionViews.get(2).
            textView.setTag(""+i);
            professionViews.add(textView);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i=Integer.parseInt(v.getTag().toString());
                    if(professionSelected[i]==0){
                        professionViews.get(i).setTextColor(getResources().getColor(R.color.white));
                        professionViews.get(i).setBackground(getResources().getDrawable(R.drawable.shape_blue_round_bg));
                        // The selected background depends on the app-wide pushMode: blue when it
                        // is 1, yellow otherwise; deselecting returns to the gray round shape and
                        // dark text.
                        if(TimeApplication.pushMode==1){
                            professionViews.get(i).setBackground(getResources().getDrawable(R.drawable.shape_blue_solid_bg));
                        }else{
                            professionViews.get(i).setBackground(getResources().getDrawable(R.drawable.shape_yellow_solid_bg));
                        }
                        professionSelected[i]=1;
                    }else{
                        professionViews.get(i).setTextColor(getResources().getColor(R.color.black_q));
                        professionViews.get(i).setBackground(getResources().getDrawable(R.drawable.shape_gray_round_bg));
                        professionSelected[i]=0;
                    }
                }
            });

            professionFlow.addView(itemView,param);
        }

        if(skillFlow!=null){
            skillFlow.removeAllViews();
        }

        // Major ids go into the skill flow layout, built the same way as the profession tags but
        // with their own views list and selection array.
        for(int i=0;i<majorIds.size();i++){
            View itemView=inflater.inflate(R.layout.nearby_screens_profession_item,null);
            TextView textView= (TextView) itemView.findViewById(R.id.nearby_screens_profession_item_tv);
            textView.setText(majorIds.get(i));
            textView.setTag(""+i);
            majorViews.add(textView);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i=Integer.parseInt(v.getTag().toString());
                    if(majorSelected[i]==0){
                        majorViews.get(i).setTextColor(getResources().getColor(R.color.white));

                        if(TimeApplication.pushMode==1){
                            majorViews.get(i).setBackground(getResources().getDrawable(R.drawable.shape_blue_solid_bg));
                        }else{
                            majorViews.get(i).setBackground(getResources().getDrawable(R.drawable.shape_yellow_solid_bg));
                        }
                        majorSelected[i]=1;
                    }else{
                        majorViews.get(i).setTextColor(getResources().getColor(R.color.black_q));
                        majorViews.get(i).setBackground(getResources().getDrawable(R.drawable.shape_gray_round_bg));
                        majorSelected[i]=0;
                    }
                }
            });

            skillFlow.addView(itemView,param);
        }
    }

    @Override
    public void onClick(View v) {
        // Each gender tap highlights the tapped view and grays out the other, so exactly one looks
        // selected after any tap.
        switch(v.getId()){
            case R.id.nearby_screens_sex_1:
                gender=1;
                femaleView.setTextColor(getResources().getColor(R.color.black_q));
                femaleView.setBackground(getResources().getDrawable(R.drawable.shape_gray_round_bg));
                maleView.setTextColor(getResources().getColor(R.color.white));
                if(TimeApplication.pushMode==1){
                    maleView.setBackground(getResources().getDrawable(R.drawable.shape_blue_solid_bg));
                }else{
                    maleView.setBackground(getResources().getDrawable(R.drawable.shape_yellow_solid_bg));
                }
                break;
            case R.id.nearby_screens_sex_0:
                gender=0;
                maleView.setTextColor(getResources().getColor(R.color.black_q));
                maleView.setBackground(getResources().getDrawable(R.drawable.shape_gray_round_bg));
                femaleView.setTextColor(getResources().getColor(R.color.white));
                if(TimeApplication.pushMode==1){
                    femaleView.setBackground(getResources().getDrawable(R.drawable.shape_blue_solid_bg));
                }else{
                    femaleView.setBackground(getResources().getDrawable(R.drawable.shape_yellow_solid_bg));
                }
                break;
            case R.id.nearby_screens_commit_btn:
                Intent intent=new Intent();
                // The broadcast action, and so which receiver picks up the filter, depends on
                // ConstLabel.unreadCount being 1.
                if(ConstLabel.unreadCount==1){
                    intent.setAction("FragmentPubConditionNearBy_screens");
                }else{
                    intent.setAction("FragmentMainNearby_screens");
                }

                // The range is checked only when both fields have text, and a minimum equal to or
                // above the maximum is rejected; for example 25 and 25, or 30 and 20, show the
                // toast and send nothing, while 20 and 30, or a single filled field, pass.
                if((!maxAgeEdit.getText().toString().isEmpty())&&(!minAgeEdit.getText().toString().isEmpty())&&(Integer.parseInt(minAgeEdit.getText().toString())>=Integer.parseInt(maxAgeEdit.getText().toString()))){
                    ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(),"年龄区间不正确，请重新选择");
                    return;
                }else{
                    intent.putExtra("gender",gender);
                }


                // Ages go out as the raw field text, so an empty field arrives as an empty string.
                intent.putExtra("age0",minAgeEdit.getText().toString());
                intent.putExtra("age1",maxAgeEdit.getText().toString());

                ArrayList<String> sList=new ArrayList<>();

                // Selected ids are collected by walking the flag array and taking the id at the
                // same index; before any render the array is null and an empty list is sent.
                if(majorSelected!=null){
                    if(majorSelected.length>0){
                        for(int i=0;i<majorSelected.length;i++){
                            if(majorSelected[i]==1){
                                sList.add(majorIds.get(i));
                            }
                        }
                    }
                }

                intent.putStringArrayListExtra("major",sList);

                ArrayList<String> cList=new ArrayList<>();

                if(professionSelected!=null){
                    if(professionSelected.length>0){
                        for(int i=0;i<professionSelected.length;i++){
                            if(professionSelected[i]==1){
                                cList.add(professionIds.get(i));
                            }
                        }
                    }
                }

                intent.putStringArrayListExtra("pro",cList);

                // Sent through the application context to any receiver registered for the chosen
                // action, not delivered to a specific screen.
                TimeApplication.getInstance().getApplicationContext().sendBroadcast(intent);
                break;
        }
    }
}
