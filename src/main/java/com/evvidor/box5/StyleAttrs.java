/*
 * Styleable attribute tables for three custom views: each int array lists attribute resource ids,
 * and each Group_attr constant is that attribute's index in its group's array, used to read values
 * from the TypedArray that obtainStyledAttributes returns for the array.
 */
package com.evvidor.box5;

public final class StyleAttrs {
  public static final int PtrClassicHeader_ptr_rotate_ani_time = 0;

  public static final int[] PtrClassicHeader = {
      0x7f020009
  };
  public static final int PtrFrameLayout_ptr_content = 0;
  public static final int PtrFrameLayout_ptr_duration_to_close = 1;
  public static final int PtrFrameLayout_ptr_duration_to_close_header = 2;
  public static final int PtrFrameLayout_ptr_header = 3;
  public static final int PtrFrameLayout_ptr_keep_header_when_refresh = 4;
  public static final int PtrFrameLayout_ptr_pull_to_fresh = 5;
  public static final int PtrFrameLayout_ptr_ratio_of_header_height_to_refresh = 6;
  public static final int PtrFrameLayout_ptr_resistance = 7;

  public static final int[] PtrFrameLayout = {
      0x7f020001, 0x7f020002, 0x7f020003, 0x7f020004,
      0x7f020005, 0x7f020006, 0x7f020007, 0x7f020008
  };
  public static final int RoundImageView_borderRadius = 0;
  public static final int RoundImageView_type = 1;

  public static final int[] RoundImageView = {
      0x7f020000, 0x7f02000a
  };
}
