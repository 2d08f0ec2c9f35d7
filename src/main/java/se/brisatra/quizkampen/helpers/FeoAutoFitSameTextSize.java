/*
 * Keeps two auto-fitting text views at one shared size: each view's size listener records its
 * latest size, and once both have reported, both views are forced to the smaller one.
 */
package se.brisatra.quizkampen.helpers;

import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class FeoAutoFitSameTextSize {

	private FeoAutoFitTextView2 textViewA;
	private FeoAutoFitTextView2 textViewB;
	/**
	 * -1 means that view has not reported yet. If A reports 18 first, nothing happens; when B then
	 * reports 14, both views are forced to 14.
	 */
	private int sizeA = -1;
	private int sizeB = -1;

	public FeoAutoFitSameTextSize(FeoAutoFitTextView2 textViewA, FeoAutoFitTextView2 textViewB) {

		this.textViewA = textViewA;
		this.textViewB = textViewB;

		textViewA.setTextSizeListener(new FeoAutoFitTextView2.TextSizeListener() {
            @Override
            public void textSizeChanged(final int size) {
                sizeA = size;
                setSameSize(sizeA, sizeB);
            }
        });

		textViewB.setTextSizeListener(new FeoAutoFitTextView2.TextSizeListener() {
            @Override
            public void textSizeChanged(final int size) {
                sizeB = size;
                setSameSize(sizeA, sizeB);
            }
        });

	}

	private void setSameSize(int sizeA, int sizeB) {
		if (sizeA != -1 && sizeB != -1) {
			int smallest = Math.min(sizeA, sizeB);

			textViewA.forceTextSize(smallest);
			textViewB.forceTextSize(smallest);
		}
	}

	/**
	 * Detaches both listeners before dropping the views; no listener may run after this.
	 */
	public void clear() {
		textViewA.setTextSizeListener(null);
		textViewB.setTextSizeListener(null);

		textViewA = null;
		textViewB = null;
	}
}
