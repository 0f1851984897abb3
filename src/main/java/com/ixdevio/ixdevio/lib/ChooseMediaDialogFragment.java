/*
 * Shows a titled list dialog whose items come from a string-array resource and reports the tapped
 * row's index to the host activity. newInstance stores the two resource ids in the arguments
 * bundle, onCreate reads them back into fields, and onCreateDialog builds the AlertDialog from
 * those fields. onAttach runs first in the fragment lifecycle and casts the host activity to
 * ChooseMediaDialogListener, so a host of the wrong type fails with ClassCastException before any
 * dialog is built.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixdevio.mediagetters.ChooseMediaDialogListener;

public class ChooseMediaDialogFragment extends DialogFragment {
   ChooseMediaDialogListener mListener;

   /**
    * Bundle keys for the arguments; they only need to differ from each other.
    */
   private static final String CHOICE_ARRAY_EXTRA = "01";
   private static final String TITLE_EXTRA = "02";
   private int choiceArrayResId, titleResId;

   /**
    * Ids go into the arguments rather than fields so they survive the framework re-creating the
    * fragment with its no-argument constructor; creating the fragment any other way leaves
    * getArguments null in onCreate.
    */
   public static ChooseMediaDialogFragment newInstance(int stringArrayResId,
                                                       int titleResId) {
      ChooseMediaDialogFragment fragment = new ChooseMediaDialogFragment();
      Bundle args = new Bundle();
      args.putInt(CHOICE_ARRAY_EXTRA, stringArrayResId);
      args.putInt(TITLE_EXTRA, titleResId);
      fragment.setArguments(args);

      return fragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      choiceArrayResId = getArguments().getInt(CHOICE_ARRAY_EXTRA);
      titleResId = getArguments().getInt(TITLE_EXTRA);

   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(titleResId)
            .setItems(choiceArrayResId, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which){
                  // which is the zero-based position in the string array, e.g. tapping the second
                  // item sends 1; mListener was set in onAttach before the dialog existed.
                  mListener.onClick(which);
               }
            });
      return builder.create();
      
   }
   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // Verify that the host activity implements the callback interface
      try {
         // Instantiate the listener so we can send events to the
         // host
         mListener = (ChooseMediaDialogListener) activity;
      } catch (ClassCastException e) {
         // The activity doesn't implement the interface, throw exception
         throw new ClassCastException(activity.toString()
               + " must implement ChooseImagePickerTypeDialogFragmentListener");
      }
   }
}
