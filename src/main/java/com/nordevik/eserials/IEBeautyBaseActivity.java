/*
 * Adds the shared bottom bar used by the editing screens on top of IEBaseActivity. init is final:
 * it keeps the base order (layout, then top bar), binds the bottom bar, then calls initData before
 * initView, so subclasses load their bitmaps and managers before building views that use them. The
 * cancel icon closes at once, or goes through the exit dialog when mAdjust is set; the confirm
 * icon and the two optional side slots forward clicks to abstract hooks. The setters let
 * subclasses show, hide, enable and relabel those slots.
 */
package com.nordevik.eserials;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class IEBeautyBaseActivity extends IEBaseActivity {
  private ImageView mBottomCancelIv;
  private ImageView mBottomConfirmIv;
  private LinearLayout mBottomLeft2Container;
  private ImageView mBottomLeft2Iv;
  private TextView mBottomLeft2Tv;
  private LinearLayout mBottomRight2Container;
  private ImageView mBottomRight2Iv;
  private TextView mBottomRight2Tv;

  /**
   * Final, so no subclass can reorder these steps; subclasses take part only through setRootView,
   * initData and initView.
   */
  @Override protected final void init() {
    super.init();
    initDefaultView();
    // initData has to come first: for example, the blur screen's initView calls
    // prepareDefaultValue, which reads the manager that initData stores.
    initData();
    initView();
  }

  private void initDefaultView() {
    View bottomBar = findViewById(R.id.bottomBar);
    mBottomCancelIv = bottomBar.findViewById(R.id.cancelModifyIv);
    mBottomCancelIv.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Same rule as onBackPressed: ask first only when an edit exists.
        if (mAdjust) {
          exitAlertDialog();
        } else {
          finish();
        }
      }
    });
    mBottomConfirmIv = bottomBar.findViewById(R.id.applyModifyIv);
    mBottomConfirmIv.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onClickBottomBarConfirm();
      }
    });
    // The side containers are looked up on the whole window rather than inside bottomBar, so the
    // layout may place them anywhere.
    mBottomLeft2Container = findViewById(R.id.left2Container);
    mBottomLeft2Container.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onClickBottomLeft2();
      }
    });
    mBottomRight2Container = findViewById(R.id.right2Container);
    mBottomRight2Container.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onClickBottomRight2();
      }
    });
    mBottomLeft2Iv = mBottomLeft2Container.findViewById(R.id.left2Iv);
    mBottomLeft2Tv = mBottomLeft2Container.findViewById(R.id.left2Tv);
    mBottomRight2Iv = mBottomRight2Container.findViewById(R.id.right2Iv);
    mBottomRight2Tv = mBottomRight2Container.findViewById(R.id.right2Tv);
  }

  /**
   * Changes only the direct children; the container's own enabled state and click listener are
   * left as they are, and a null container is ignored.
   */
  private void enableContainer(LinearLayout linearLayout, boolean b) {
    if (null != linearLayout) {
      for (int i = 0; i < linearLayout.getChildCount(); i++) {
        linearLayout.getChildAt(i).setEnabled(b);
      }
    }
  }

  abstract protected void onClickBottomLeft2();

  abstract protected void onClickBottomRight2();

  public void setBottomLeft2ContainerVisible(boolean b) {
    if (b) {
      mBottomLeft2Container.setVisibility(View.VISIBLE);
    } else {
      // GONE removes the slot from the layout, so the remaining items take its space.
      mBottomLeft2Container.setVisibility(View.GONE);
    }
  }

  public void setBottomLeft2ContainerEnable(boolean b) {
    enableContainer(mBottomLeft2Container, b);
  }

  public void setBottomLeft2ImgRes(int res) {
    mBottomLeft2Iv.setImageResource(res);
  }

  public void setBottomLeft2ImgVisible(boolean b) {
    if (b) {
      mBottomLeft2Iv.setVisibility(View.VISIBLE);
    } else {
      mBottomLeft2Iv.setVisibility(View.GONE);
    }
  }

  public void setBottomLeft2TxvRes(int res) {
    mBottomLeft2Tv.setText(res);
  }

  public void setBottomLeft2TxvRes(String res) {
    mBottomLeft2Tv.setText(res);
  }

  public void setBottomLeft2TxvVisible(boolean b) {
    if (b) {
      mBottomLeft2Tv.setVisibility(View.VISIBLE);
    } else {
      mBottomLeft2Tv.setVisibility(View.GONE);
    }
  }

  public void setBottomRight2ContainerVisible(boolean b) {
    if (b) {
      mBottomRight2Container.setVisibility(View.VISIBLE);
    } else {
      mBottomRight2Container.setVisibility(View.GONE);
    }
  }

  public void setBottomRight2ContainerEnable(boolean b) {
    enableContainer(mBottomRight2Container, b);
  }

  public void setBottomRight2ImgRes(int res) {
    mBottomRight2Iv.setImageResource(res);
  }

  public void setBottomRight2ImgVisible(boolean b) {
    if (b) {
      mBottomRight2Iv.setVisibility(View.VISIBLE);
    } else {
      mBottomRight2Iv.setVisibility(View.GONE);
    }
  }

  public void setBottomRight2TxvRes(int res) {
    mBottomRight2Tv.setText(res);
  }

  public void setBottomRight2TxvRes(String res) {
    mBottomRight2Tv.setText(res);
  }

  public void setBottomRight2TxvVisible(boolean b) {
    if (b) {
      mBottomRight2Tv.setVisibility(View.VISIBLE);
    } else {
      mBottomRight2Tv.setVisibility(View.GONE);
    }
  }

  abstract protected void onClickBottomBarConfirm();
}
