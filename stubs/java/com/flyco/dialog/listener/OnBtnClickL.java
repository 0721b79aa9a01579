// Stand-in for FlycoDialog's OnBtnClickL (com.flyco.dialog.listener), written from this project's
// callers: told that a button of the dialog was tapped.
package com.flyco.dialog.listener;

public interface OnBtnClickL {
    void onBtnClick();
}
