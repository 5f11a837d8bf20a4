/*
 * Shows a six-page intro on first run, or skips straight to MyWebViewActivity once the
 * "has_seen_intro" flag in "mmss_pref" is true. The pager's page changes relabel the button, and
 * each tap moves one page on. On the last page, a tap saves the flag, starts the web activity when
 * the second check allows it, and finishes. The SOURCE extra is passed on in both paths, so
 * MyWebViewActivity can tell where the user came from.
 */
package com.quarivik.software.whatsapp.wmultimessengerandstatussaver.multimessenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class OnboardingActivity extends AppCompatActivity {

  public OnboardingPagerAdapter pagerAdapter;
  public ViewPager viewPager;
  public Button navButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mmonboarding);

    SharedPreferences sharedPref = getSharedPreferences("mmss_pref", Context.MODE_PRIVATE);
    boolean hasSeen = sharedPref.getBoolean("has_seen_intro", false);

    if (hasSeen) {
      Intent intent = new Intent(this, MyWebViewActivity.class);
      String source = getIntent().getStringExtra("SOURCE");
      if (source != null) {
        // The extra is copied only when present, so MyWebViewActivity sees no SOURCE at all
        // otherwise.
        intent.putExtra("SOURCE", getIntent().getStringExtra("SOURCE"));
      }
      startActivity(intent);
      // Finishing removes this activity from the back stack, so back from the web view does not
      // return here.
      finish();
    } else {
      navButton = findViewById(R.id.vp_nav_btn);

      pagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());
      viewPager = findViewById(R.id.container);
      viewPager.setAdapter(pagerAdapter);

      viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
          // With six pages, only position 5 shows the done label; every other position shows next.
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
          // On the last page a second file, named after the package, is read for "hasSeen". Only
          // when that is false, the default, is the intro flag saved and the web activity started;
          // either way this activity finishes.
          if (currentPage >= pagerAdapter.getCount()-1) {
            SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            boolean hasSeen = sp.getBoolean("hasSeen",false);
            if (!hasSeen) {
              SharedPreferences sharedPref = getSharedPreferences("mmss_pref",Context.MODE_PRIVATE);
              SharedPreferences.Editor editor = sharedPref.edit();
              editor.putBoolean("has_seen_intro", true);
              // commit writes the flag before MyWebViewActivity starts, so a quick relaunch
              // already skips the intro.
              editor.commit();

              Intent intent = new Intent(OnboardingActivity.this, MyWebViewActivity.class);
              intent.putExtra("SOURCE", getIntent().getStringExtra("SOURCE"));
              startActivity(intent);
            }
            // Removing the listener stops a second tap during finishing from running this branch
            // again.
            navButton.setOnClickListener(null);
            finish();
          } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
          }
        }
      });
    }
  }

  public static class OnboardingPageFragment extends Fragment {

    public OnboardingPageFragment() { }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      Bundle bundle = getArguments();
      // getItem always sets section_number, and getCount keeps positions at 0–5, so every page
      // matches one case.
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

  public class OnboardingPagerAdapter extends FragmentPagerAdapter {

    public OnboardingPagerAdapter(final FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(final int position) {
      // FragmentPagerAdapter keeps the fragments it makes, so getItem runs only the first time a
      // position is needed.
      final Fragment fragment = new OnboardingPageFragment();
      final Bundle args = new Bundle();
      args.putInt("section_number", position);
      fragment.setArguments(args);
      return fragment;
    }

    @Override
    public int getCount() {
      // Must match the six cases in onCreateView and the last-page checks, which use getCount() -
      // 1.
      return 6;
    }
  }
}
