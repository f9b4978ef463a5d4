package ua.taltetec.movesexplorer;
import android.app.Activity;
import android.gesture.GestureOverlayView;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.preference.Preference;
import android.view.View;

import az.mecid.android.ActionItem;
import az.mecid.android.BaseQuickAction;
import az.mecid.android.CustomPopupWindow;
import az.mecid.android.HorzQuickAction;
import az.mecid.android.ItemsChecker;
import az.mecid.android.VertQuickAction;
import java.util.ArrayList;
import java.util.List;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.misc.ListHelpers;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.FileItemData;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.VideoSegment;

//--------------------------------------------------------------------------------------------------
public class MovesExplorerActivity extends Activity
        implements IFramesViewActivity, GestureOverlayView.OnGesturePerformedListener, SensorEventListener,
                   BasicFramesView.EventsListener, Preference.OnPreferenceChangeListener
{
   /**
    * Screen dimensions are shared by all instances and start at 0. Every quick action is sized
    * from them.
    */
   private static       int    mScreenWidth = 0;
   private static       int    mScreenHeight = 0;

   //----------------------------------------------------------------------------------------------
   private List<ItemData>         mRecentFilesList = null;
   private List<ItemData>         mFavouriteFilesList = null;
   private List<VideoSegment>     mSaveSegmentsList = null;
   private FramesView             mFramesView = null;

   private OfdImageButton mMinRangeFitBtn = null;
   private OfdImageButton mMinRangeFlagBtn = null;
   private OfdImageButton mBothRangeFitBtn = null;
   private OfdImageButton mMaxRangeFlagBtn = null;
   private OfdImageButton mMaxRangeFitBtn = null;

   private BaseDialog             mRadialToolbar = null;
   private BaseQuickAction        mQuickAction = null;

   /**
    * Icons for the two states of the lock item, used when it is created and each time it is
    * toggled.
    */
   private final int              btn_lock_light_id = R.drawable.btn_lock_light_1;
   private final int              btn_unlock_light_id = R.drawable.btn_unlock_light_1;

   private String                 mPath = null;
   private String                 mFileName = null;

   private CustomPopupWindow.OnShowListener mOnQuickActionShowListener = null;

   //----------------------------------------------------------------------------------------------
   protected void showTopToolbarBaseQuickAction(final View iAnchor, boolean iIsHorizontal)
   {
      final ItemsChecker itemsChecker = new ItemsChecker()
         //*------------------------------------------------------------------*
         {
            @Override
            public boolean getEnableState(BaseQuickAction iQuickAction, int i)
            {
               boolean result = false;

               // Without a quick action to check, every item reports disabled.
               if (iQuickAction != null)
                  switch (i)
                  {
                     // Preferences, shortcut, find file, info and help are always available.
                     case 0:
                     case 5:
                     case 6:
                     case 7:
                     case 8:
                        result = true;
                     break;
                     case 1:
                        // Saving needs loaded frames.
                        result = !mFramesView.isEmpty();
                     break;
                     case 2:
                     case 3:
                     case 4:
                        // The web, download and YouTube items need a network connection, checked
                        // against the menu's context.
                        result = AppHelper.isInternetAvailable(iQuickAction.getContext());
                     break;
                     default:
                        // Indices past the nine known items fall back to the base checker.
                        result = super.getEnableState(iQuickAction, i);
                     break;
                  }

               return result;
            }
         };

      // The icon order must match the listener order and the index cases in the checker above.
      // Arrays of unequal length stop the menu from appearing at all.
      showButtonsBaseQuickAction(
         iAnchor, "", false, iIsHorizontal, itemsChecker, null,
         new int[]{R.drawable.btn_preferences_light, R.drawable.btn_save_light,
                   R.drawable.btn_web_light, R.drawable.btn_download_light, R.drawable.btn_youtube_light,
                   R.drawable.btn_shortcut_light, R.drawable.btn_find_file_light, R.drawable.btn_info_light,
                   R.drawable.ofd_btn_help_light,
                  },
         null,
         new BaseQuickAction.OnActionClickListener[]
           {new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     showSettings();
                  }
               },
            new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     startSaveMode();
                  }
               },
            new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     showWebDialog();
                  }
               },
            new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     showDownloadFileDialog();
                  }
               },
            new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     showDownloadYoutubeDialog();
                  }
               },
            new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     makeShortcut();
                  }
               },
            new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     showFindFilesDialog();
                  }
               },
            new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     showInfoContextMenuDialog();
                  }
               },
            new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     showHelpDialog();
                  }
               }}, null);
   }

   //----------------------------------------------------------------------------------------------
   protected void showLeftToolbarBaseQuickAction(final View iAnchor)
   {
      final ItemsChecker itemsChecker = new ItemsChecker()
         //*--------------------------------------------------------------------*
         {
            @Override
            public boolean getEnableState(BaseQuickAction iQuickAction, int i)
            {
               boolean enabled;

               switch (i)
               {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                     // Every encoding format needs loaded frames.
                     enabled = !mFramesView.isEmpty();
                  break;
                  default:
                     enabled = super.getEnableState(iQuickAction, i);
                  break;
               }

               return enabled;
            }
         };

      showButtonsBaseQuickAction(
         iAnchor, "", false, true, itemsChecker, null,
         new int[]{R.drawable.btn_3gp_light, R.drawable.btn_avi_light,
                   R.drawable.btn_flv_light, R.drawable.btn_mov_light, R.drawable.btn_mp4_light},
         null,
         new BaseQuickAction.OnActionClickListener[]
           {new BaseQuickAction.OnActionClickListener()
            //*------------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  encodeTest("3gp");
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*--------------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  encodeTest("avi");
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*--------------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  encodeTest("flv");
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*--------------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  encodeTest("mov");
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*--------------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  encodeTest("mp4");
               }
            }}, null);
   }

   //----------------------------------------------------------------------------------------------
   protected void showRightToolbarBaseQuickAction(final View iAnchor)
   {
      // The right toolbar shows exactly the same format menu as the left one.
      showLeftToolbarBaseQuickAction(iAnchor);
   }

   //----------------------------------------------------------------------------------------------
   private void showGalleryBaseQuickAction(final View iAnchor)
   {
      ItemsChecker itemsChecker = new ItemsChecker()
         //*-----------------------------------------------------------------*
         {
            @Override
            public boolean getEnableState(BaseQuickAction iQuickAction, int i)
            {
               boolean enabled = false;

               switch (i)
               {
                  case 0:
                     // Every gallery item needs a frames view. The list-based items also need a
                     // non-empty list.
                     enabled = mFramesView != null;
                  break;
                  case 1:
                     enabled = mFramesView != null && !mFavouriteFilesList.isEmpty();
                  break;
                  case 2:
                     enabled = mFramesView != null && !mRecentFilesList.isEmpty();
                  break;
                  case 3:
                     // Adding to favourites depends on isAddEnabled in addition to the frames
                     // view.
                     enabled = mFramesView != null && isAddEnabled();
                  break;
                  case 4:
                     enabled = mFramesView != null;
                  break;
                  case 5:
                     // The saved-segments item needs at least one saved segment.
                     enabled = mFramesView != null && !Helpers.isEmpty(mSaveSegmentsList);
                  break;
                  case 6:
                     enabled = mFramesView != null;
                  break;
                  default:
                     enabled = super.getEnableState(iQuickAction, i);
                  break;
               }

               return enabled;
            }
         };

      showButtonsBaseQuickAction(
         iAnchor, getString(R.string.open_text), false, true, itemsChecker,
         null,
         new int[]{R.drawable.btn_open_light, R.drawable.btn_open_favourites_light,
            R.drawable.btn_open_recent_files_light, R.drawable.btn_favourite_light,
            R.drawable.btn_open_pkg_light, R.drawable.btn_open_save_segments_light,
            R.drawable.btn_open_videos_light},
         null,
         new BaseQuickAction.OnActionClickListener[]
           {new BaseQuickAction.OnActionClickListener()
            //*-----------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  showOpenFileDialog();
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*-----------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  showOpenFavouritesDialog();
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*-----------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  showOpenRecentsDialog();
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*-----------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  // The current file is looked up by its full path, built from mPath and
                  // mFileName. A negative index means it is not in the favourites.
                  final int ndx = ListHelpers.findPathItem(mFavouriteFilesList,
                                                           new FileItemData(Helpers.makePath(mPath, mFileName)));

                  // The current file is added only if it is not among the favourites yet
                  if (ndx < 0)
                     if (addFavouriteFile(Helpers.makePath(mPath, mFileName)))
                        dismissBaseQuickAction(iQuickAction);
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*-----------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  showOpenDemoDialog();
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*-----------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  showVideoSegmentsDialog();
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*-----------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  showGalleryDialog();
               }
            }}, null);
   }

   //----------------------------------------------------------------------------------------------
   private void showRangeModeBaseQuickAction(final View iAnchor)
   {
      // The range menu opens only when a frames view exists and the anchor is visible, because
      // every checker case and listener below reads mFramesView.
      if (mFramesView != null && (iAnchor.getVisibility() == View.VISIBLE))
      {
         ItemsChecker itemsChecker = new ItemsChecker()
         //*-----------------------------------------------------------------*
         {
            @Override
            public boolean getEnableState(BaseQuickAction iQuickAction, int i)
            {
               boolean enabled = true;

               switch (i)
               {
                  case 0:
                     // Placing the min flag is pointless when the current frame already is the
                     // minimum, so the item is disabled then.
                     enabled = mFramesView.getFrameIndex() != mFramesView.getMinFrameIndex();
                  break;
                  case 1:
                     enabled = mFramesView.getFrameIndex() != mFramesView.getMaxFrameIndex();
                  break;
                  case 2:
                     // Slot 2 has no icon and no listener, so it is always disabled.
                     enabled = false;
                  break;
                  case 3:
                     // Enabled unless the range already starts at the current frame and ends at
                     // the last one. With 100 frames the last index is 99, so the item is disabled
                     // only when min equals the current frame and max equals 99.
                     enabled = !(mFramesView.getFrameIndex() == mFramesView.getMinFrameIndex() &&
                                 mFramesView.getMaxFrameIndex() == mFramesView.getFramesAmount() - 1);
                  break;
                  case 4:
                     enabled = mFramesView.getMinFrameIndex() != 0;
                  break;
                  case 5:
                     // Enabled unless the range already spans every frame, from 0 to
                     // getFramesAmount() - 1. With 100 frames that is min 0 and max 99.
                     enabled = !(mFramesView.getMinFrameIndex() == 0 &&
                                 mFramesView.getMaxFrameIndex() == (mFramesView.getFramesAmount() - 1));
                  break;
                  case 6:
                     // The last valid index is one below the frame count, so max 99 of 100 frames
                     // disables fitting the maximum.
                     enabled = mFramesView.getMaxFrameIndex() != (mFramesView.getFramesAmount() - 1);
                  break;
                  default:
                     enabled = super.getEnableState(iQuickAction, i);
                  break;
               }

               return enabled;
            }
         };

         String rangeCaption = getString(R.string.range_text);

         // Slot 2 stays empty: no icon and no listener
         int[] icons = new int[7];

         icons[0] = R.drawable.btn_range_min_flag_light;
         icons[1] = R.drawable.btn_range_max_flag_light;
         icons[3] = R.drawable.btn_range_from_current_to_max_light;
         icons[4] = R.drawable.btn_range_min_light;
         icons[5] = R.drawable.btn_range_min_max_light;
         icons[6] = R.drawable.btn_range_max_light;

         BaseQuickAction.OnActionClickListener[] listeners = new BaseQuickAction.OnActionClickListener[7];

         listeners[0] = new BaseQuickAction.OnActionClickListener()
         //*-----------------------------------------------------------------*
         {
            @Override
            public void onClick(BaseQuickAction iQuickAction, View iView)
            {
               // Each range action reuses the click or long-click handler of the matching
               // on-screen range button, so both paths edit the range the same way. The edit is
               // then applied once at the end.
               mMinRangeFlagBtn.performClick();
               mFramesView.applyRangeEdit();
            }
         };

         listeners[1] = new BaseQuickAction.OnActionClickListener()
         //*-----------------------------------------------------------------*
         {
            @Override
            public void onClick(BaseQuickAction iQuickAction, View iView)
            {
               mMaxRangeFlagBtn.performClick();
               mFramesView.applyRangeEdit();
            }
         };

         listeners[3] = new BaseQuickAction.OnActionClickListener()
         //*-----------------------------------------------------------------*
         {
            @Override
            public void onClick(BaseQuickAction iQuickAction, View iView)
            {
               // Same effect as pressing the min-flag button and then long-pressing the max-fit
               // button. Both edits happen before the single applyRangeEdit call.
               mMinRangeFlagBtn.performClick();
               mMaxRangeFitBtn.performLongClick();
               mFramesView.applyRangeEdit();
            }
         };

         listeners[4] = new BaseQuickAction.OnActionClickListener()
         //*-----------------------------------------------------------------*
         {
            @Override
            public void onClick(BaseQuickAction iQuickAction, View iView)
            {
               mMinRangeFitBtn.performLongClick();
               mFramesView.applyRangeEdit();
            }
         };

         listeners[5] = new BaseQuickAction.OnActionClickListener()
         //*-----------------------------------------------------------------*
         {
            @Override
            public void onClick(BaseQuickAction iQuickAction, View iView)
            {
               mBothRangeFitBtn.performClick();
               mFramesView.applyRangeEdit();
            }
         };

         listeners[6] = new BaseQuickAction.OnActionClickListener()
         //*-----------------------------------------------------------------*
         {
            @Override
            public void onClick(BaseQuickAction iQuickAction, View iView)
            {
               mMaxRangeFitBtn.performLongClick();
               mFramesView.applyRangeEdit();
            }
         };

         // The menu is horizontal and has a caption, so createQuickAction is told to keep its
         // arrows.
         showButtonsBaseQuickAction(iAnchor, rangeCaption, false, false,
                                    itemsChecker, null, icons, null, listeners, null);
      }
   }

   //----------------------------------------------------------------------------------------------
   public static BaseQuickAction createQuickAction(final View iAnchor, final String iCaption, int screenWidth, int screenHeight,
                                  Drawable iBottomLabel, boolean iIsVertical, boolean iToHideArrows)
   {
      // The popup colours come from the shared preferences data. The caption shadow is the button
      // face colour scaled by 0.5.
      BaseQuickAction quickAction = null;
      final int color1 = PreferencesActivity.getData().getScrollSignColor();

      // Vertical menus use VertQuickAction and horizontal menus use HorzQuickAction. Both take the
      // same arguments.
      if (iIsVertical)
         quickAction = new VertQuickAction(getHandler(), iAnchor, screenWidth, screenHeight,
                                           color1, iToHideArrows, iBottomLabel);
      else
         quickAction = new HorzQuickAction(getHandler(), iAnchor, screenWidth, screenHeight,
                                           color1, iToHideArrows, iBottomLabel);

      quickAction.setCaption(iCaption);
      quickAction.setCaptionColor(PreferencesActivity.getData().getButtonsFaceColor());

      final int color2 = Helpers.scaleColor(0.5f, PreferencesActivity.getData().getButtonsFaceColor());
      quickAction.setCaptionShadowColor(color2);

      return quickAction;
   }

   //----------------------------------------------------------------------------------------------
   private void showButtonsBaseQuickAction(final View iAnchor, final String iCaption,
           final boolean iMainLockFlag, final boolean iIsVertical, final ItemsChecker itemsChecker,
           final int[] iIterantPeriods, final int[] iImagesIdentifiers, final Drawable iBottomLabel,
           final BaseQuickAction.OnActionClickListener[] iOnActionClickListeners,
           final View.OnClickListener iLockListener)
   {
      // A menu opens only when the icon and listener arrays are both given and have equal length,
      // and when neither a quick action nor the radial toolbar is already showing. Otherwise the
      // call does nothing, so only one menu is ever open at a time.
      if (iOnActionClickListeners != null && iImagesIdentifiers != null &&
          iImagesIdentifiers.length == iOnActionClickListeners.length &&
          mQuickAction == null && mRadialToolbar == null)
      {
         // Arrows are hidden exactly when the caption is empty. The menu is sized from the static
         // screen dimensions.
         mQuickAction = createQuickAction(iAnchor, iCaption, mScreenWidth, mScreenHeight, iBottomLabel, iIsVertical, Helpers.isEmpty(iCaption));

         // Nothing is shown when no quick action was created or it was already dismissed.
         if (mQuickAction == null || mQuickAction.isDismissed())
            return;

         final List<ActionItem> actionItems = new ArrayList<>();
         // Buttons are square, 56 dp on each side, converted for the anchor's display.
         final int btnWidth = Helpers.convertDpToPixels(56.0f, iAnchor.getContext());
         final int btnHeight = btnWidth;

         // The same show listener is attached to every quick action this activity opens.
         mQuickAction.setOnShowListener(mOnQuickActionShowListener);

         int ndx = 0;

         for (int identifier : iImagesIdentifiers)
         {
            // Each click listener needs its own final copy of the slot index, because ndx keeps
            // changing for the rest of the loop.
            final int ndx2 = ndx++;
            // An identifier of 0 leaves the slot without an image. The range menu uses this for
            // its empty slot 2.
            final Drawable img = identifier != 0 ? Helpers.getBitmapDrawable(this, identifier) : null;

            // The enable state is taken once here, when the item is built. After that it is
            // refreshed only by itemsChecker.run after a click, or by the lock item.
            final ActionItem actionItem = createActionItem(
                    img, "", btnWidth, btnHeight,
                    itemsChecker != null ? itemsChecker.getEnableState(mQuickAction, ndx2) : true,
                    iIterantPeriods != null ? iIterantPeriods[ndx2] : 0,
                    new View.OnClickListener()
                       //*------------------------------------------------------------------*
                       {
                          @Override
                          public void onClick(View v)
                          {
                             // Slots without a listener do nothing when clicked and do not trigger
                             // a refresh of the enable states.
                             if (ndx2 < iOnActionClickListeners.length && iOnActionClickListeners[ndx2] != null)
                             {
                                iOnActionClickListeners[ndx2].onClick(mQuickAction, v);

                                // An action can change the state the checker reads, such as frames
                                // or lists, so the enable states are evaluated again after it
                                // runs.
                                if (itemsChecker != null)
                                    itemsChecker.run(mQuickAction);
                             }
                          }
                       });

            actionItems.add(actionItem);
            addBaseQuickActionItem(mQuickAction, actionItem);
         }

         if (iLockListener != null)
         {
            // The lock item toggles all other items between enabled and disabled
            final Drawable lockBmp = Helpers.getBitmapDrawable(this, iMainLockFlag ? btn_unlock_light_id : btn_lock_light_id);
            final ActionItem lockActionItem = createActionItem(
              lockBmp, "", btnWidth, btnHeight, true, 0,
              new View.OnClickListener()
              {
                  @Override
                  public void onClick(View iView)
                  {
                     if (iLockListener != null)
                     {
                        iLockListener.onClick(iView);

                        // Item 0 serves as the reference for the lock state: the new state is the
                        // opposite of its current one. This needs at least one item to exist.
                        final boolean enabled = !actionItems.get(0).isEnabled();

                        // Locking also closes the menu. Unlocking leaves it open.
                        if (!enabled)
                           dismissBaseQuickAction(mQuickAction);

                        // The icon shows the state just reached: the unlock icon while items are
                        // enabled, the lock icon while they are disabled.
                        BaseQuickAction.setChildIcon(iView, Helpers.getBitmapDrawable(MovesExplorerActivity.this, enabled ? btn_unlock_light_id : btn_lock_light_id));

                        if (mQuickAction != null)
                           for (int ndx = 0; ndx < mQuickAction.getItemsAmount(); ndx++)
                           {
                              ActionItem ai = mQuickAction.getItem(ndx);

                              // Unlocking never enables an item the checker rejects. Without a
                              // checker, every item simply follows the new state.
                              if (ai != null)
                                 ai.setEnabled(enabled && (itemsChecker != null ? itemsChecker.getEnableState(mQuickAction, ndx) : enabled));
                           }

                        vibrate();
                        updateOutputView();
                        iAnchor.invalidate();
                     }
                  }
              });

            addBaseQuickActionItem(mQuickAction, lockActionItem);
         }

         if (mQuickAction != null)
            mQuickAction.show(0, 0);
      }
   }

}
//--------------------------------------------------------------------------------------------------
