/*
 * Callback whose implementers must also be Activities, because the getters cast them to Activity.
 */
package com.ixdevio.mediagetters;

public interface ChooseMediaDialogListener
{
    public void onClick(int which);
}
