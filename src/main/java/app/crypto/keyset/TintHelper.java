package app.crypto.keyset;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import media.PeriodId;

import proto.OutputPrefixType;
import proto.KeyMaterialType;

import ir.sanamgallery.app.R;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import graphics.ColorMixer;

import widget.ColorFilters;
import widget.UsbPermissionHandler;
import widget.ThemeColors;

import playback.FormsEnhancementEngine;
import playback.ExperienceConfig;

import collect.ArrayItemList;
import collect.ItemMap;
import collect.BluetoothEventChannel;
import collect.ItemList;

import common.AppPreferences;

import player.PlayerController;

public final class TintHelper {
    private static final int[] COLORED_ICON_IDS = new int[]{
            R.drawable.abc_ic_commit_search_api_mtrl_alpha,
            R.drawable.abc_seekbar_tick_mark_material,
            R.drawable.abc_ic_menu_share_mtrl_alpha,
            R.drawable.abc_ic_menu_copy_mtrl_am_alpha,
            R.drawable.abc_ic_menu_cut_mtrl_alpha,
            R.drawable.abc_ic_menu_selectall_mtrl_alpha,
            R.drawable.abc_ic_menu_paste_mtrl_am_alpha
    };

    private static final int[] TINTED_ICON_IDS = new int[]{
            R.drawable.abc_textfield_search_default_mtrl_alpha,
            R.drawable.abc_textfield_default_mtrl_alpha,
            R.drawable.abc_ab_share_pack_mtrl_alpha
    };

    private static final int[] PLAIN_ICON_IDS = new int[]{};

    private static final int[] COLOR_CONTROL_TINTED_SURFACE_IDS = new int[]{
            R.drawable.abc_popup_background_mtrl_mult,
            R.drawable.abc_cab_background_internal_bg,
            R.drawable.abc_menu_hardkey_panel_mtrl_mult
    };

    private static final int[] LAYERED_SURFACE_IDS = new int[]{
            R.drawable.abc_tab_indicator_material,
            R.drawable.abc_textfield_search_material
    };

    private static final int[] CHECKABLE_CONTROL_IDS = new int[]{
            R.drawable.abc_btn_check_material,
            R.drawable.abc_btn_radio_material,
            R.drawable.abc_btn_check_material_anim,
            R.drawable.abc_btn_radio_material_anim
    };

    public final Object value;
    public Object colorIds;
    public Object tintIds;
    public Object selectedIds;
    public Object prefixedIds;
    public Object tintStateIds;

    public static boolean containsId(int[] ids, int id) {
        for (int value : ids) {
            if (value == id) {
                return true;
            }
        }
        return false;
    }

    public TintHelper(String value, com.google.crypto.tink.shaded.protobuf.i_2 prefix, KeyMaterialType keyData, OutputPrefixType outputPrefixType, Integer idRequirement) {
        this.value = value;
        this.colorIds = AudioLocationHandler.toIdentifier(value);
        this.selectedIds = prefix;
        this.prefixedIds = keyData;
        this.tintIds = outputPrefixType;
        this.tintStateIds = idRequirement;
    }

    public static TintHelper createKey(
            String typeUrl,
            com.google.crypto.tink.shaded.protobuf.i_2 value,
            KeyMaterialType keyData,
            OutputPrefixType outputPrefixType,
            Integer idRequirement)
            throws GeneralSecurityException {
        if (outputPrefixType == OutputPrefixType.RAW) {
            if (idRequirement != null) {
                throw new GeneralSecurityException(
                        "Keys with output prefix type raw should not have an id requirement.");
            }
        } else if (idRequirement == null) {
            throw new GeneralSecurityException(
                    "Keys with output prefix type different from raw should have an id requirement.");
        }

        return new TintHelper(typeUrl, value, keyData, outputPrefixType, idRequirement);
    }

    public TintHelper() {
        this.value = TINTED_ICON_IDS;
        this.colorIds = COLORED_ICON_IDS;
        this.selectedIds = PLAIN_ICON_IDS;
        this.prefixedIds = COLOR_CONTROL_TINTED_SURFACE_IDS;
        this.tintIds = LAYERED_SURFACE_IDS;
        this.tintStateIds = CHECKABLE_CONTROL_IDS;
    }

    public TintHelper(codec.CodecInfo codecInfo, MediaFormat mediaFormat, playback.TrackFormat format, Surface surface, MediaCrypto mediaCrypto, codec.CodecCallback callback) {
        this.value = codecInfo;
        this.colorIds = mediaFormat;
        this.selectedIds = format;
        this.prefixedIds = surface;
        this.tintIds = mediaCrypto;
        this.tintStateIds = callback;
    }

    public TintHelper(FormsEnhancementEngine period) {
        this.value = period;
        BluetoothEventChannel defaultValue = ItemList.DEFAULT;
        this.colorIds = ArrayItemList.EMPTY;
        this.selectedIds = ItemMap.EMPTY;
    }

    public TintHelper(Set tints, String tintMode, String days) {
        Set unmodifiable;
        if (tints == null) {
            unmodifiable = Collections.EMPTY_SET;
        } else {
            unmodifiable = Collections.unmodifiableSet(tints);
        }
        this.colorIds = unmodifiable;
        Map list = Collections.EMPTY_MAP;
        this.value = tintMode;
        this.prefixedIds = days;
        this.tintIds = signin.ClientOptions.DEFAULT;
        HashSet add = new HashSet(unmodifiable);
        Iterator it = list.values().iterator();
        if (it.hasNext()) {
            it.next();
            throw new ClassCastException();
        }
        this.selectedIds = Collections.unmodifiableSet(add);
    }

    public static boolean isMatchingPeriod(PeriodId periodId, Object periodUid, boolean isPlayingAd, int adGroupIndex, int adIndexInGroup, int nextAdGroupIndex) {
        Object uid = periodId.periodUid;
        int groupIndex = periodId.adGroupIndex;
        if (!uid.equals(periodUid)) {
            return false;
        }
        return (isPlayingAd && groupIndex == adGroupIndex && periodId.adIndexInGroup == adIndexInGroup)
                || (!isPlayingAd && groupIndex == -1 && periodId.nextAdGroupIndex == nextAdGroupIndex);
    }

    public static PeriodId findCurrentPeriodId(BasePlayer player, ItemList queue, PeriodId playingPeriod, FormsEnhancementEngine period) {
        PlayerController playerController = (PlayerController) player;
        ExperienceConfig timeline = playerController.getTimeline();
        int periodIndex = playerController.getCurrentPeriodIndex();
        Object periodUid;
        if (timeline.isEmpty()) {
            periodUid = null;
        } else {
            periodUid = timeline.getUidOfPeriod(periodIndex);
        }
        int nextAdGroupIndex = !playerController.isPlayingAd() && !timeline.isEmpty()
                ? timeline.getPeriod(periodIndex, period, false).adGroupIndexAfter(AppPreferences.msToUs(playerController.getContentPosition()) - period.positionInWindowUs)
                : -1;
        for (int i = 0; i < queue.size(); i++) {
            PeriodId candidate = (PeriodId) queue.get(i);
            if (isMatchingPeriod(candidate, periodUid, playerController.isPlayingAd(), playerController.getAdGroupIndex(), playerController.getAdIndexInGroup(), nextAdGroupIndex)) {
                return candidate;
            }
        }
        if (queue.isEmpty() && playingPeriod != null && isMatchingPeriod(playingPeriod, periodUid, playerController.isPlayingAd(), playerController.getAdGroupIndex(), playerController.getAdIndexInGroup(), nextAdGroupIndex)) {
            return playingPeriod;
        }
        return null;
    }

    public static LayerDrawable createRatingDrawable(UsbPermissionHandler drawableManager, Context context, int dimenId) {
        BitmapDrawable bitmapDrawable;
        BitmapDrawable bitmapDrawable2;
        LayerDrawable layerDrawable;
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(dimenId);
        Drawable star = drawableManager.getDrawable(context, R.drawable.abc_star_black_48dp);
        Drawable halfStar = drawableManager.getDrawable(context, R.drawable.abc_star_half_black_48dp);
        if ((star instanceof BitmapDrawable) && star.getIntrinsicWidth() == dimensionPixelSize && star.getIntrinsicHeight() == dimensionPixelSize) {
            bitmapDrawable = (BitmapDrawable) star;
            bitmapDrawable2 = new BitmapDrawable(bitmapDrawable.getBitmap());
        } else {
            Bitmap createBitmap = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(createBitmap);
            star.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
            star.draw(canvas);
            bitmapDrawable = new BitmapDrawable(createBitmap);
            bitmapDrawable2 = new BitmapDrawable(createBitmap);
        }
        Shader.TileMode tileMode = Shader.TileMode.REPEAT;
        bitmapDrawable2.setTileModeX(tileMode);
        if ((halfStar instanceof BitmapDrawable) && halfStar.getIntrinsicWidth() == dimensionPixelSize && halfStar.getIntrinsicHeight() == dimensionPixelSize) {
            layerDrawable = new LayerDrawable(new Drawable[]{bitmapDrawable, (BitmapDrawable) halfStar, bitmapDrawable2});
        } else {
            Bitmap createBitmap2 = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(createBitmap2);
            halfStar.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
            halfStar.draw(canvas2);
            layerDrawable = new LayerDrawable(new Drawable[]{bitmapDrawable, new BitmapDrawable(createBitmap2), bitmapDrawable2});
        }
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        return layerDrawable;
    }

    public ColorStateList getTintList(Context context, int resId) {
        if (resId == R.drawable.abc_edit_text_material) {
            return app.compat.PermissionChecker.getColorStateList(context, R.color.abc_tint_edittext);
        }
        if (resId == R.drawable.abc_switch_track_mtrl_alpha) {
            return app.compat.PermissionChecker.getColorStateList(context, R.color.abc_tint_switch_track);
        }
        if (resId == R.drawable.abc_switch_thumb_material) {
            int[][] states = new int[3][];
            int[] colors = new int[3];
            ColorStateList thumbColors = ThemeColors.getThemeAttrColorStateList(context, R.attr.colorSwitchThumbNormal);
            if (thumbColors == null || !thumbColors.isStateful()) {
                states[0] = ThemeColors.DISABLED_STATES;
                colors[0] = ThemeColors.getDisabledThemeAttrColor(context, R.attr.colorSwitchThumbNormal);
                states[1] = ThemeColors.CHECKED_STATES;
                colors[1] = ThemeColors.getThemeAttrColor(context, R.attr.colorControlActivated);
                states[2] = ThemeColors.EMPTY_STATES;
                colors[2] = ThemeColors.getThemeAttrColor(context, R.attr.colorSwitchThumbNormal);
            } else {
                states[0] = ThemeColors.DISABLED_STATES;
                colors[0] = thumbColors.getColorForState(states[0], 0);
                states[1] = ThemeColors.CHECKED_STATES;
                colors[1] = ThemeColors.getThemeAttrColor(context, R.attr.colorControlActivated);
                states[2] = ThemeColors.EMPTY_STATES;
                colors[2] = thumbColors.getDefaultColor();
            }
            return new ColorStateList(states, colors);
        } else if (resId == R.drawable.abc_btn_default_mtrl_shape) {
            return createColorStateList(context, ThemeColors.getThemeAttrColor(context, R.attr.colorButtonNormal));
        } else {
            if (resId == R.drawable.abc_btn_borderless_material) {
                return createColorStateList(context, 0);
            }
            if (resId == R.drawable.abc_btn_colored_material) {
                return createColorStateList(context, ThemeColors.getThemeAttrColor(context, R.attr.colorAccent));
            }
            if (resId == R.drawable.abc_spinner_mtrl_am_alpha || resId == R.drawable.abc_spinner_textfield_background_material) {
                return app.compat.PermissionChecker.getColorStateList(context, R.color.abc_tint_spinner);
            }
            if (containsId((int[]) this.colorIds, resId)) {
                return ThemeColors.getThemeAttrColorStateList(context, R.attr.colorControlNormal);
            }
            if (containsId((int[]) this.tintIds, resId)) {
                return app.compat.PermissionChecker.getColorStateList(context, R.color.abc_tint_default);
            }
            if (containsId((int[]) this.tintStateIds, resId)) {
                return app.compat.PermissionChecker.getColorStateList(context, R.color.abc_tint_btn_checkable);
            }
            if (resId == R.drawable.abc_seekbar_thumb_material) {
                return app.compat.PermissionChecker.getColorStateList(context, R.color.abc_tint_seek_thumb);
            }
            return null;
        }
    }

    public static ColorStateList createColorStateList(Context context, int baseColor) {
        int[] colors = new int[4];
        int[][] states = new int[4][];

        int colorControlHighlight = ThemeColors.getThemeAttrColor(context, R.attr.colorControlHighlight);

        colors[0] = ThemeColors.getDisabledThemeAttrColor(context, R.attr.colorButtonNormal);
        states[0] = ThemeColors.DISABLED_STATES;

        states[1] = ThemeColors.PRESSED_STATES;
        colors[1] = ColorMixer.composite(colorControlHighlight, baseColor);

        states[2] = ThemeColors.FOCUSED_STATES;
        colors[2] = ColorMixer.composite(colorControlHighlight, baseColor);

        states[3] = ThemeColors.EMPTY_STATES;
        colors[3] = baseColor;

        return new ColorStateList(states, colors);
    }

    public static void applyTint(Drawable drawable, int color, PorterDuff.Mode mode) {
        drawable.mutate().setColorFilter(ColorFilters.getColorFilter(color, mode == null ? ColorFilters.DEFAULT_MODE : mode));
    }

    public void applyEntry(builders.MapBuilder builder, PeriodId entry, ExperienceConfig timeline) {
        if (entry != null) {
            if (timeline.getIndexOfPeriod(entry.periodUid) != -1) {
                builder.put(entry, timeline);
            } else {
                ExperienceConfig storedTimeline = (ExperienceConfig) ((ItemMap) this.selectedIds).get(entry);
                if (storedTimeline != null) {
                    builder.put(entry, storedTimeline);
                }
            }
        }
    }

    public void refreshTimeline(ExperienceConfig timeline) {
        builders.MapBuilder builder = new builders.MapBuilder(4, 6);

        if (((ItemList) this.colorIds).isEmpty()) {
            applyEntry(builder, (PeriodId) this.tintIds, timeline);
            if (!Objects.equals((PeriodId) this.tintStateIds, (PeriodId) this.tintIds)) {
                applyEntry(builder, (PeriodId) this.tintStateIds, timeline);
            }
            if (!Objects.equals((PeriodId) this.prefixedIds, (PeriodId) this.tintIds) && !Objects.equals((PeriodId) this.prefixedIds, (PeriodId) this.tintStateIds)) {
                applyEntry(builder, (PeriodId) this.prefixedIds, timeline);
            }
        } else {
            for (int i = 0; i < ((ItemList) this.colorIds).size(); i++) {
                applyEntry(builder, (PeriodId) ((ItemList) this.colorIds).get(i), timeline);
            }
            if (!((ItemList) this.colorIds).contains((PeriodId) this.prefixedIds)) {
                applyEntry(builder, (PeriodId) this.prefixedIds, timeline);
            }
        }
        this.selectedIds = builder.build(true);
    }

}
