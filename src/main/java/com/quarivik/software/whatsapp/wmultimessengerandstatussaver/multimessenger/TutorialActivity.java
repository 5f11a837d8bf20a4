/*
 * Replays the same six intro pages, with no preferences read or written; it is opened from
 * MyWebViewActivity's menu and its bridge. The pager's page changes set the button label to next
 * or done. Each tap advances one page, and a tap on the last page finishes, returning to whichever
 * screen opened it.
 */
package com.quarivik.software.whatsapp.wmultimessengerandstatussaver.multimessenger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.R;

public class TutorialActivity extends AppCompatActivity {

  public TutorialPagerAdapter pagerAdapter;
  public ViewPager viewPager;
  public Button navButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mmonboarding);

    navButton = findViewById(R.id.vp_nav_btn);

    pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
    viewPager = findViewById(R.id.container);
    viewPager.setAdapter(pagerAdapter);

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int position) {
        if (position >= pagerAdapter.getCount() - 1) navButton.setText(getString(R.string.onboarding_done));
        else navButton.setText(getString(R.string.onboarding_next));
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

    navButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int currentPage = viewPager.getCurrentItem();
        if (currentPage >= pagerAdapter.getCount()-1) {
          // Clearing the listener keeps a second tap during finishing from calling finish again.
          navButton.setOnClickListener(null);
          finish();
        } else {
          viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
        }
      }
    });
  }

  public static class TutorialPageFragment extends Fragment {

    public TutorialPageFragment() { }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      Bundle bundle = getArguments();
      // The adapter's getItem always sets this key, and positions run 0–5, so each page matches a
      // case.
      int sectionNumber = bundle.getInt("section_number");
      int layoutId = 0;

      switch (sectionNumber) {
        case 0: layoutId = R.layout.fragment_onboarding; break;
        case 1: layoutId = R.layout.fragment_onboarding_1; break;
        case 2: layoutId = R.layout.fragment_onboarding_2; break;
        case 3: layoutId = R.layout.fragment_onboarding_3; break;
        case 4: layoutId = R.layout.fragment_onboarding_4; break;
        case 5: layoutId = R.layout.fragment_onboarding_5; break;
      }

      return inflater.inflate(layoutId, container, false);
    }
  }

  public class TutorialPagerAdapter extends FragmentPagerAdapter {

    public TutorialPagerAdapter(final FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(final int position) {
      // Built once per position; FragmentPagerAdapter keeps the fragment for later visits.
      final Fragment fragment = new TutorialPageFragment();
      final Bundle args = new Bundle();
      args.putInt("section_number", position);
      fragment.setArguments(args);
      return fragment;
    }

    @Override
    public int getCount() {
      // Must equal the number of cases in onCreateView; the last page is getCount() - 1, here 5.
      return 6;
    }
  }
}
