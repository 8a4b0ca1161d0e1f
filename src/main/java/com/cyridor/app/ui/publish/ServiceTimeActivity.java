/*
 * Lets the user mark, for each of seven days, which of three periods (morning, afternoon, night)
 * apply, storing the flags in a static list of seven PTServiceTime objects that other code reads
 * and writes through the static getter and setter. onCreate pads that list to seven entries, makes
 * the seven circles and seven titles at the top select a day, and then draws the initial state.
 * updateTimeSelector shows the selected day's three checkboxes and rebinds their toggle handlers
 * to that day's object, while updateTopIcon repaints one day's circle and title. Toggles change
 * the shared list objects immediately, and the result code only becomes RESULT_OK when the done
 * button closes the screen.
 */
package com.cyridor.app.ui.publish;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.model.PTServiceTime;
import com.cyridor.app.widget.CircleProgress2;

import java.util.ArrayList;
import java.util.List;

public class ServiceTimeActivity extends Activity {
  private final static String Tag = "ServiceTimeActivity";
  /**
   * One-based day index, set only to values 1 to 7 in this class; list lookups subtract one, so
   * day 1 uses element 0. Starting at 1 means the first day is shown when the screen opens.
   */
  private int selectIndex = 1;
  /**
   * Static, so the list outlives this activity instance and callers can read the edited entries
   * through getListServiceTime after it finishes.
   */
  private static List<PTServiceTime> listServiceTime = null;

  /**
   * Returns the same list instance the activity edits. The size log dereferences the field, so
   * calling this while it is still null throws NullPointerException.
   */
  public static List<PTServiceTime> getListServiceTime() {
    Log.e(Tag, "listServiceTime.size=" + listServiceTime.size());
    return listServiceTime;
  }

  /**
   * Stores the caller's reference as is. onCreate may later append to it, so the list passed here
   * must support add; entries beyond the seventh are kept but never shown.
   */
  public static void setListServiceTime(List<PTServiceTime> list) {
    listServiceTime = list;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_service_time);
    // A null list becomes seven default entries; an existing one is padded up to seven. For
    // example, a list of 3 gets four new entries at positions 3 to 6, while a list of 9 is left
    // unchanged.
    if (listServiceTime == null) {
      listServiceTime = new ArrayList<PTServiceTime>();
      for (int i = 0; i < 7; i++) {
        PTServiceTime temp = new PTServiceTime();
        listServiceTime.add(temp);
      }
    } else {
      int size = listServiceTime.size();
      for (int i = size; i < 7; i++) {
        PTServiceTime temp = new PTServiceTime();
        listServiceTime.add(temp);
      }
    }
    Log.e(Tag, "listServiceTime.size=" + listServiceTime.size());
    // Sets the default result so the back button or system back reports a cancel; only the done
    // handler replaces it with RESULT_OK.
    setResult(RESULT_CANCELED);
    Button btnBack = (Button) findViewById(R.id.btn_back);
    btnBack.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });
    View btn_done = (View) findViewById(R.id.btn_done);
    btn_done.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        setResult(RESULT_OK);
        finish();
      }
    });
    final CircleProgress2 img_1 = (CircleProgress2) findViewById(R.id.img_1);
    final CircleProgress2 img_2 = (CircleProgress2) findViewById(R.id.img_2);
    final CircleProgress2 img_3 = (CircleProgress2) findViewById(R.id.img_3);
    final CircleProgress2 img_4 = (CircleProgress2) findViewById(R.id.img_4);
    final CircleProgress2 img_5 = (CircleProgress2) findViewById(R.id.img_5);
    final CircleProgress2 img_6 = (CircleProgress2) findViewById(R.id.img_6);
    final CircleProgress2 img_7 = (CircleProgress2) findViewById(R.id.img_7);
    final View title_1 = (View) findViewById(R.id.title_1);
    final View title_2 = (View) findViewById(R.id.title_2);
    final View title_3 = (View) findViewById(R.id.title_3);
    final View title_4 = (View) findViewById(R.id.title_4);
    final View title_5 = (View) findViewById(R.id.title_5);
    final View title_6 = (View) findViewById(R.id.title_6);
    final View title_7 = (View) findViewById(R.id.title_7);
    // Each day handler does nothing if that day is already selected. Otherwise it remembers the
    // old day and sets the new index before repainting. That order lets updateTopIcon(last) draw
    // the old day as unselected, because the comparison with selectIndex now fails for it.
    img_1.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (selectIndex != 1) {
          int last = selectIndex;
          selectIndex = 1;
          updateTimeSelector();
          updateTopIcon(last);
          updateTopIcon(selectIndex);
        }
      }
    });

    img_2.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (selectIndex != 2) {
          int last = selectIndex;
          selectIndex = 2;
          updateTimeSelector();
          updateTopIcon(last);
          updateTopIcon(selectIndex);
        }
      }
    });
    img_3.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (selectIndex != 3) {
          int last = selectIndex;
          selectIndex = 3;
          updateTimeSelector();
          updateTopIcon(last);
          updateTopIcon(selectIndex);
        }
      }
    });
    img_4.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (selectIndex != 4) {
          int last = selectIndex;
          selectIndex = 4;
          updateTimeSelector();
          updateTopIcon(last);
          updateTopIcon(selectIndex);
        }
      }
    });
    img_5.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (selectIndex != 5) {
          int last = selectIndex;
          selectIndex = 5;
          updateTimeSelector();
          updateTopIcon(last);
          updateTopIcon(selectIndex);
        }
      }
    });

    img_6.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (selectIndex != 6) {
          int last = selectIndex;
          selectIndex = 6;
          updateTimeSelector();
          updateTopIcon(last);
          updateTopIcon(selectIndex);
        }
      }
    });
    img_7.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (selectIndex != 7) {
          int last = selectIndex;
          selectIndex = 7;
          updateTimeSelector();
          updateTopIcon(last);
          updateTopIcon(selectIndex);
        }
      }
    });
    // The title views repeat the circle handlers, so tapping either a day's circle or its title
    // selects the same day.
    title_1.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (selectIndex != 1) {
          int last = selectIndex;
          selectIndex = 1;
          updateTimeSelector();
          updateTopIcon(last);
          updateTopIcon(selectIndex);
        }
      }
    });

    title_2.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (selectIndex != 2) {
          int last = selectIndex;
          selectIndex = 2;
          updateTimeSelector();
          updateTopIcon(last);
          updateTopIcon(selectIndex);
        }
      }
    });
    title_3.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (selectIndex != 3) {
          int last = selectIndex;
          selectIndex = 3;
          updateTimeSelector();
          updateTopIcon(last);
          updateTopIcon(selectIndex);
        }
      }
    });
    title_4.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (selectIndex != 4) {
          int last = selectIndex;
          selectIndex = 4;
          updateTimeSelector();
          updateTopIcon(last);
          updateTopIcon(selectIndex);
        }
      }
    });
    title_5.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (selectIndex != 5) {
          int last = selectIndex;
          selectIndex = 5;
          updateTimeSelector();
          updateTopIcon(last);
          updateTopIcon(selectIndex);
        }
      }
    });
    title_6.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (selectIndex != 6) {
          int last = selectIndex;
          selectIndex = 6;
          updateTimeSelector();
          updateTopIcon(last);
          updateTopIcon(selectIndex);
        }
      }
    });
    title_7.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (selectIndex != 7) {
          int last = selectIndex;
          selectIndex = 7;
          updateTimeSelector();
          updateTopIcon(last);
          updateTopIcon(selectIndex);
        }
      }
    });
    // The initial draw covers the bottom panel for day 1 and all seven headers, because the click
    // handlers later repaint only the two days involved in a change.
    updateTimeSelector();
    // 刷新七个顶部的样式
    for (int i = 1; i <= 7; i++) {
      updateTopIcon(i);
    }
  }

  /**
   * Fills the bottom panel for selectIndex. Since the index is always between 1 and 7, one branch
   * always supplies the day name.
   */
  private void updateTimeSelector() {
    String title = null;
    if (selectIndex == 1) {
      title = getString(R.string.mon);
    } else if (selectIndex == 2) {
      title = getString(R.string.tue);
    } else if (selectIndex == 3) {
      title = getString(R.string.wed);
    } else if (selectIndex == 4) {
      title = getString(R.string.thur);
    } else if (selectIndex == 5) {
      title = getString(R.string.fri);
    } else if (selectIndex == 6) {
      title = getString(R.string.sat);
    } else if (selectIndex == 7) {
      title = getString(R.string.sun);
    }
    TextView day_title = (TextView) findViewById(R.id.day_title);
    day_title.setText(title);
    // The listeners below capture this entry. Every call replaces all three button listeners, so
    // after a day change the toggles edit the newly selected day and not the one bound earlier.
    final PTServiceTime st = listServiceTime.get(selectIndex - 1);
    View btn_morning = (View) findViewById(R.id.btn_morning);
    View btn_afternoon = (View) findViewById(R.id.btn_afternoon);
    View btn_night = (View) findViewById(R.id.btn_night);
    final View icon1 = findViewById(R.id.icon_1);
    final View icon2 = findViewById(R.id.icon_2);
    final View icon3 = findViewById(R.id.icon_3);
    // Each checkbox background shows the current flag: the focus drawable when it is set, the
    // default one when it is clear.
    if (st.isMorning()) {
      icon1.setBackgroundResource(R.drawable.my_publish_checkbox_focus);
    } else {
      icon1.setBackgroundResource(R.drawable.my_publish_checkbox_default);
    }
    if (st.isAfternoon()) {
      icon2.setBackgroundResource(R.drawable.my_publish_checkbox_focus);
    } else {
      icon2.setBackgroundResource(R.drawable.my_publish_checkbox_default);
    }
    if (st.isNight()) {
      icon3.setBackgroundResource(R.drawable.my_publish_checkbox_focus);
    } else {
      icon3.setBackgroundResource(R.drawable.my_publish_checkbox_default);
    }
    // Flips the morning flag, redraws its checkbox, and repaints the selected day's header so the
    // circle's number, taken from getIntValue, reflects the change. The afternoon and night
    // handlers below follow the same pattern.
    btn_morning.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        st.setMorning(!st.isMorning());
        if (st.isMorning()) {
          icon1.setBackgroundResource(R.drawable.my_publish_checkbox_focus);
        } else {
          icon1.setBackgroundResource(R.drawable.my_publish_checkbox_default);
        }
        updateTopIcon(selectIndex);
      }
    });
    btn_afternoon.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        st.setAfternoon(!st.isAfternoon());
        if (st.isAfternoon()) {
          icon2.setBackgroundResource(R.drawable.my_publish_checkbox_focus);
        } else {
          icon2.setBackgroundResource(R.drawable.my_publish_checkbox_default);
        }
        updateTopIcon(selectIndex);
      }
    });
    btn_night.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        st.setNight(!st.isNight());
        if (st.isNight()) {
          icon3.setBackgroundResource(R.drawable.my_publish_checkbox_focus);
        } else {
          icon3.setBackgroundResource(R.drawable.my_publish_checkbox_default);
        }
        updateTopIcon(selectIndex);
      }
    });
  }

  /**
   * Repaints one day's header for an index from 1 to 7, reading that day's entry at index minus
   * one. The title views found as plain View in onCreate are cast to TextView here.
   */
  private void updateTopIcon(int index) {
    PTServiceTime st = listServiceTime.get(index - 1);
    CircleProgress2 icon = null;
    TextView title = null;
    if (index == 1) {
      icon = (CircleProgress2) findViewById(R.id.img_1);
      title = (TextView) findViewById(R.id.title_1);
    } else if (index == 2) {
      icon = (CircleProgress2) findViewById(R.id.img_2);
      title = (TextView) findViewById(R.id.title_2);
    } else if (index == 3) {
      icon = (CircleProgress2) findViewById(R.id.img_3);
      title = (TextView) findViewById(R.id.title_3);
    } else if (index == 4) {
      icon = (CircleProgress2) findViewById(R.id.img_4);
      title = (TextView) findViewById(R.id.title_4);
    } else if (index == 5) {
      icon = (CircleProgress2) findViewById(R.id.img_5);
      title = (TextView) findViewById(R.id.title_5);
    } else if (index == 6) {
      icon = (CircleProgress2) findViewById(R.id.img_6);
      title = (TextView) findViewById(R.id.title_6);
    } else if (index == 7) {
      icon = (CircleProgress2) findViewById(R.id.img_7);
      title = (TextView) findViewById(R.id.title_7);
    }
    // Only the selected day's title uses the red color; every other day's title uses the black
    // color resource named as it stands.
    if (selectIndex == index) {
      title.setTextColor(getResources().getColor(R.color.main_text_red_color));
    } else {
      title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
    }
    if (icon != null) {
      // 刷新数字
      int value = st.getIntValue();
      // The circle shows the day's value from getIntValue, which is updated after each toggle
      // because the toggle handlers call this method.
      icon.setmNumber(value);
      // 刷新选择状态
      boolean selected = false;
      if (selectIndex == index) {
        selected = true;
      }
      // Uses the same test as the title color, so the selected day's circle and title are always
      // highlighted together.
      icon.setSelected(selected);
    }
  }
}
