/*
 * Base screen for the image-edit tools. It binds the shared bottom bar (name and value labels,
 * cancel, confirm and two optional side buttons) and leaves data loading, layout and button
 * actions to subclasses. The final init runs initData, then the bottom-bar binding, then initView,
 * so subclass views can read loaded data and already call the bottom-bar setters. Cancel checks
 * the inherited mAdjust flag, while confirm and the two side buttons forward to abstract hooks.
 * The range helpers rescale a 0..255 slider value into a target interval.
 */
package com.nordevik.eserials;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class IEToolsBaseActivity extends IEBaseActivity {
    //*********************  图片编辑工具的bottombar start******************************************
    private View mBottomContainer;//bottom bar
    private ImageView mBottomCancelIv;//取消按钮
    private ImageView mBottomConfirmIv;//保存按钮
    private ImageView mBottomLeft2Iv;//左边的左边按钮
    private ImageView mBottomRight2Iv;//右边的左边按钮
    private TextView mBottomValueTv;
    private TextView mBottomNameTv;
    //*********************  图片编辑工具的bottombar end******************************************

    @Override
    protected final void init() {
        super.init();
        // initData must run first so initView sees loaded fields such as a source bitmap; the
        // bottom bar is bound before initView because subclass initView calls setBottomValue and
        // setBottomName.
        initData();
        initDefaultView();
        initView();
    }

    /**
     * 默认布局编译
     */
    private void initDefaultView() {
        //*********************  图片编辑工具的bottombar start******************************************
        mBottomContainer = findViewById(R.id.bottomBar);
        // All bar children are looked up inside R.id.bottomBar, so every subclass layout must
        // contain that container with these child ids.
        mBottomNameTv = mBottomContainer.findViewById(R.id.itemNameTv);
        mBottomValueTv = mBottomContainer.findViewById(R.id.itemValueTv);
        mBottomLeft2Iv = mBottomContainer.findViewById(R.id.left2Iv);
        mBottomLeft2Iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBottomLeft2();
            }
        });
        // Both side buttons start GONE and take no space; the visibility setters below only switch
        // between VISIBLE and INVISIBLE, so once a button has been shown and hidden again its
        // space stays reserved.
        mBottomLeft2Iv.setVisibility(View.GONE);//默认不显示

        mBottomRight2Iv = mBottomContainer.findViewById(R.id.right2Iv);
        mBottomRight2Iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBottomRight2();
            }
        });
        mBottomRight2Iv.setVisibility(View.GONE);//默认不显示


        mBottomCancelIv = mBottomContainer.findViewById(R.id.cancelModifyIv);
        mBottomCancelIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subclasses set mAdjust when a value changes; in that case cancel opens the exit
                // dialog through exitAlertDialog instead of finishing at once.
                if (mAdjust) {
                    exitAlertDialog();
                } else {
                    finish();
                }
            }
        });
        mBottomConfirmIv = mBottomContainer.findViewById(R.id.applyModifyIv);
        mBottomConfirmIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBottomBarConfirm();
            }
        });
        //*********************  图片编辑工具的bottombar end******************************************
    }

    /**
     * 设置mBottomValueTv显示内容
     * @param valueStr
     */
    public void setBottomValue(String valueStr) {
        mBottomValueTv.setText(valueStr);
    }


    /**
     * 设置mBottomValueTv显示内容
     * @param valueInt
     */
    public void setBottomValue(int valueInt) {
        // TextView.setText(int) treats the argument as a string resource id, so this shows the
        // resource text, not the number; pass a String to show a numeric value.
        mBottomValueTv.setText(valueInt);
    }

    /**
     * 设置mBottomNameTv显示内容
     * @param nameStr
     */
    public void setBottomName(String nameStr) {
        mBottomNameTv.setText(nameStr);
    }

    /**
     * 设置mBottomNameTv显示内容
     * @param nameInt
     */
    public void setBottomName(int nameInt) {
        // As above, nameInt is a string resource id, not a displayed number.
        mBottomNameTv.setText(nameInt);
    }
    /**
     * 设置mBottomValueTv显示与否
     * @param isVisible true 显示 false 隐藏invisibale
     */
    public void setBottomValueVisible(boolean isVisible) {
        if (isVisible) {
            mBottomValueTv.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the label's space so the bar layout does not shift.
            mBottomValueTv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置mBottomNameTv显示与否
     * @param isVisible true 显示 false 隐藏invisibale
     */
    public void setBottomNameVisible(boolean isVisible) {
        if (isVisible) {
            mBottomNameTv.setVisibility(View.VISIBLE);
        }else {
            mBottomNameTv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 返回mBottomValueTv对象
     * @return
     */
    public TextView getBottomValueTv() {
        return mBottomValueTv;
    }

    /**
     * 返回mBottomNameTv对象
     * @return
     */
    public TextView getBottomNameTv() {
        return mBottomNameTv;
    }

    /**
     * 设置mBottomLeft2Iv图片
     * @param res
     */
    public void setBottomLeftRes(int res) {
        mBottomLeft2Iv.setImageResource(res);
    }



    /**
     * 设置mBottomLeft2Iv标记
     * @param tag
     */
    public void setBottomLeft2Tag(int tag) {
        // The tag is only stored on the view; nothing in this class reads it back.
        mBottomLeft2Iv.setTag(tag);
    }

    /**
     * 设置mBottomLeft2Iv是否可以点击
     * @param enable
     */
    public void setBottomLeft2Enable(boolean enable) {
        mBottomLeft2Iv.setEnabled(enable);
    }

    /**
     * 设置mBottomRight2Iv标记
     * @param tag
     */
    public void setBottomRight2Tag(int tag) {
        mBottomRight2Iv.setTag(tag);
    }

    /**
     * 设置mBottomRight2Iv是否可以点击
     * @param enable
     */
    public void setBottomRight2Enable(boolean enable) {
        mBottomRight2Iv.setEnabled(enable);
    }

    /**
     * 设置mBottomRight2Iv图片
     * @param res
     */
    public void setBottomRightRes(int res) {
        mBottomRight2Iv.setImageResource(res);
    }


    /**
     * 设置mBottomLeft2Iv显示与否
     * @param isVisible true 显示 false 隐藏
     */
    public void setBottomLeft2Visible(boolean isVisible) {
        if (isVisible) {
            mBottomLeft2Iv.setVisibility(View.VISIBLE);
        }else {
            mBottomLeft2Iv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置mBottomRight2Iv显示与否
     * @param isVisible true 显示 false 隐藏
     */
    public void setBottomRight2Visible(boolean isVisible) {
        if (isVisible) {
            mBottomRight2Iv.setVisibility(View.VISIBLE);
        }else {
            mBottomRight2Iv.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * 按钮下值转化，适用于进度值转化 将0~255范围的值转化成start~end范围的值
     * @param keyValue 转换的值
     * @param start 目标区间最小值
     * @param end   目标区间最大值
     * @return
     */
    public int range(int keyValue, int start, int end) {
        // Integer arithmetic truncates: keyValue 128 into 0..100 gives 100*128/255 = 50 (from
        // 50.19), and keyValue 255 gives exactly end. The product is formed before dividing, which
        // keeps precision but requires (end - start) * keyValue to fit in an int.
        int value = (end - start) * keyValue / 255 + start;
        return value;
    }

    /**
     * 底部bar确定按钮事件
     */
    protected abstract void onClickBottomBarConfirm();


    /**
     * 底部bar左侧左侧按钮点击事件
     */
    protected abstract void onClickBottomLeft2();

    /**
     * 底部bar右侧左侧按钮点击事件
     */
    protected abstract void onClickBottomRight2();

    /**
     * 按钮下值转化，适用于进度值转化 将0~255范围的值转化成start~end范围的值
     * @param keyValue 转换的值
     * @param start 目标区间最小值
     * @param end   目标区间最大值
     * @return
     */
    public float range(int keyValue, float start, float end) {
        // Same mapping in float without truncation: keyValue 128 into 0.0..0.5 gives about 0.251.
        float value = (end - start) * keyValue / 255.0f + start;
        return value;
    }

}
