/*
 * Shows three small popup menus above a tapped anchor view: one for appointment actions, one for
 * location actions and one listing quick replies from a string array. Each menu's view and
 * PopupWindow are built on the first call and kept in a field. Later calls only recompute the
 * position and show the same window again. The click handlers read the listener fields at click
 * time, so each show call first stores its listener and a reused window reports to the most recent
 * one. Positioning runs through calculatePopWindowPos, which measures the content, aims its
 * triangle and places the window above the anchor's grandparent.
 */
package com.jalrodex.business.service.ui.common;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrodex.business.service.R;

public class PopupWindowCreator {
    /**
     * One cached window per menu. It is null until that menu is first shown and is never cleared
     * afterwards, so each layout is inflated once per creator instance.
     */
    private PopupWindow appointmentPopupWindow;
    private PopupWindow sendLocationPopupWindow;
    private PopupWindow quickReplyPopupWindow;
    /**
     * Replaced on every show call. The handlers attached at first creation dereference this field,
     * not the argument they were built with.
     */
    private OnServerClickListener onAppointmentClickListener;
    private OnSendLocationListener onSendLocationListener;
    private OnQuickReplyListener onQuickReplyListener;

    public PopupWindowCreator() {
    }

    public void showServerPopupWindow(Context context, View view, final OnServerClickListener onAppointmentClickListener) {
        // Must be stored before the reuse branch below, since a reused window has no other way to
        // reach the new listener.
        this.onAppointmentClickListener = onAppointmentClickListener;
        if (appointmentPopupWindow != null) {
            int[] position = calculatePopWindowPos(view, appointmentPopupWindow.getContentView());
            // NO_GRAVITY makes x and y absolute screen coordinates, matching getLocationOnScreen in
            // calculatePopWindowPos.
            appointmentPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, position[0], position[1]);
        } else {
            View popupView = View.inflate(context, R.layout.view_appointment_popup_window, null);
            // Each option calls the listener first and then dismisses the window.
            popupView.findViewById(R.id.tv_appointment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupWindowCreator.this.onAppointmentClickListener.onAppointmentClick();
                    if (appointmentPopupWindow != null) {
                        appointmentPopupWindow.dismiss();
                    }
                }
            });
            popupView.findViewById(R.id.tv_car_repair_appointment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupWindowCreator.this.onAppointmentClickListener.onAssistantClick();
                    if (appointmentPopupWindow != null) {
                        appointmentPopupWindow.dismiss();
                    }
                }
            });

            appointmentPopupWindow = createPopupWindowAndShow(context, view, popupView);
        }

    }

    public void showSendLocationPopupWindow(Context context, View view, final OnSendLocationListener onSendLocationListener) {
        this.onSendLocationListener = onSendLocationListener;
        if (sendLocationPopupWindow != null) {
            int[] position = calculatePopWindowPos(view, sendLocationPopupWindow.getContentView());
            sendLocationPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, position[0], position[1]);
        } else {
            // Same build-once pattern as the appointment menu, here with send and share options.
            View popupView = View.inflate(context, R.layout.view_location_popup_window, null);
            popupView.findViewById(R.id.tv_send_location).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupWindowCreator.this.onSendLocationListener.onSendLocationClick();
                    if (sendLocationPopupWindow != null) {
                        sendLocationPopupWindow.dismiss();
                    }
                }
            });
            popupView.findViewById(R.id.tv_share_location).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupWindowCreator.this.onSendLocationListener.onShareLocationClick();
                    if (sendLocationPopupWindow != null) {
                        sendLocationPopupWindow.dismiss();
                    }
                }
            });

            sendLocationPopupWindow = createPopupWindowAndShow(context, view, popupView);
        }
    }

    public void showQuickReplyPopupWindow(final Context context, View view, final OnQuickReplyListener onQuickReplyListener) {
        this.onQuickReplyListener = onQuickReplyListener;
        if (quickReplyPopupWindow != null) {
            int[] position = calculatePopWindowPos(view, quickReplyPopupWindow.getContentView());
            quickReplyPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, position[0], position[1]);
        } else {
            // On later calls the context argument is not used at all, and the rows stay as they
            // were built here.
            View popupView = View.inflate(context, R.layout.view_quick_reply_popup_window, null);
            LinearLayout llContent = (LinearLayout) popupView.findViewById(R.id.ll_content);

            // An empty array leaves ll_content with no rows, and the window is still created and
            // shown.
            final String[] quickReplyItemArray = context.getResources().getStringArray(R.array.quick_reply);
            for (int i = 0; i < quickReplyItemArray.length; i++) {
                View item = View.inflate(context, R.layout.view_popup_text_item, null);
                TextView tvMessage = (TextView) item.findViewById(R.id.tv_message);
                // Captured on each iteration so each row's handler replies with its own text.
                final String content = quickReplyItemArray[i];
                tvMessage.setText(content);
                tvMessage.setBackground(context.getResources().getDrawable(R.drawable.bg_popup_window_item));
                tvMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the other two menus, this one dismisses before notifying the
                        // listener.
                        if (quickReplyPopupWindow != null) {
                            quickReplyPopupWindow.dismiss();
                        }
                        PopupWindowCreator.this.onQuickReplyListener.onReply(content);
                    }
                });
                llContent.addView(item);
                // Every row but the last shows its divider. With three items, rows 0 and 1 get one
                // and row 2 does not.
                if (i < quickReplyItemArray.length - 1) {
                    item.findViewById(R.id.item_divider).setVisibility(View.VISIBLE);
                }
            }
            quickReplyPopupWindow = createPopupWindowAndShow(context, view, popupView);
        }
    }

    /**
     * Builds a wrap-content window around the given view, shows it at the computed position and
     * returns it so the caller can cache it.
     */
    private PopupWindow createPopupWindowAndShow(Context context, View view, View popupView) {
        PopupWindow popWin = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popWin.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.bg_transparent));//通过点击PopWindow四周来Dismiss
        //设置点击popwindow外屏幕其它地方消失
        popWin.setOutsideTouchable(true);
        popWin.setTouchable(true);
        // Focusable lets the popup take input focus, so the back key also closes it.
        popWin.setFocusable(true);
        int[] position = calculatePopWindowPos(view, popupView);
        popWin.showAtLocation(view, Gravity.NO_GRAVITY, position[0], position[1]);
        return popWin;
    }

    /**
     * Returns the absolute screen x and y of the window's top-left corner. The anchor's
     * grandparent is cast to View and used as the bar, so the anchor needs at least two ancestors
     * in the view tree.
     */
    private int[] calculatePopWindowPos(View anchorView, View contentView) {
        final int windowPos[] = new int[2];
        final int anchorLoc[] = new int[2];
        final int barLoc[] = new int[2];
        final View triangleView = contentView.findViewById(R.id.iv_triangle);
        View bottomBar = (View) anchorView.getParent().getParent();
        bottomBar.getLocationOnScreen(barLoc); // 工具type区
        anchorView.getLocationOnScreen(anchorLoc); // 工具icon
        // Unspecified specs give the content's natural size. The height, the width and the
        // triangle width read below all depend on this measure running first.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);  // 演算pop长 宽
        final int windowHeight = contentView.getMeasuredHeight();
        final int windowWidth = contentView.getMeasuredWidth();
        final int anchorWidth = anchorView.getMeasuredWidth();
        // Example: a 300 px window over a 100 px anchor gives xOff 100, and with the anchor's left
        // edge at x 500 the window's x becomes 600.
        final int xOff = (windowWidth - anchorWidth) / 2;
        // 设置小三角的位置
        if (triangleView != null) {
            int width = triangleView.getMeasuredWidth();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) triangleView.getLayoutParams();
            // The triangle's right margin is half the anchor width minus half its own width, so an
            // anchor of 100 and a triangle of 20 give 40. The cast requires the triangle's parent
            // to be a RelativeLayout.
            int margin = anchorWidth / 2 - width / 2;
            layoutParams.rightMargin = margin;
            triangleView.setLayoutParams(layoutParams);
        }
        windowPos[0] = anchorLoc[0] + xOff;
        // The window's bottom sits 10 px above the bar's top: a bar top at y 1800 and a 200 px
        // window give y 1590.
        windowPos[1] = barLoc[1] - windowHeight - 10;
        return windowPos;
    }

    /**
     * Callback for the appointment menu's two options.
     */
    public interface OnServerClickListener {
        void onAppointmentClick();

        void onAssistantClick();
    }

    public interface OnSendLocationListener {
        void onSendLocationClick();

        void onShareLocationClick();
    }

    /**
     * Receives the exact string of the tapped quick-reply row.
     */
    public interface OnQuickReplyListener {
        void onReply(String content);
    }
}
