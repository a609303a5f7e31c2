/*
 * A font-pack screen whose add, delete, update-check and custom-parameter hooks do nothing; it
 * only loads the cached font file and applies it to five text views.
 */
package jp.selleza.himawari.fontpack_migmix;

import android.graphics.Typeface;

public class Act_FontPack extends Act_FontPackBase {

	@Override
	void press_AddButtom() {
	}

	@Override
	void press_DelButtom() {
	}

	@Override
	void onCreate_CheckUpdateCustom() {
	}

	@Override
	void onCreate_SetParamCustom() {
	}

	@Override
	void onCreate_SetViewItems() {
		Typeface tf = Typeface.createFromFile(mFontCache+"/"+mFontFile);

		mTitle.setTypeface(tf);
		mSample1.setTypeface(tf);
		mSample2.setTypeface(tf);
		mIntro.setTypeface(tf);
		mAgreement.setTypeface(tf);
	}
}
