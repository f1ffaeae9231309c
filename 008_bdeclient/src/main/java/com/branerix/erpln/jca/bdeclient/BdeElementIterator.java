/*
 * mIndex is the position in the current batch, mDelivered the running count handed out, and
 * mIteratorID the continuation the server returned last. hasNext fetches again until a batch has
 * elements or no iteratorID comes back. nextElement counts each element it hands out against the
 * maximum. Every fetch resends the same selection, filter and BDE element, so only the iteratorID
 * and the requested size change between requests.
 */
package com.branerix.erpln.jca.bdeclient;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Runs over the BDE objects a list method returns, fetching them in batches: each request asks
 * for at most the fetch size (iteratorFetchSize); a reply that holds an iteratorID has more, and
 * the next request hands that iteratorID back. The first batch is fetched on construction.
 */
public class BdeElementIterator {

  private final JcaBdeManager mManager;
  private final String mBdeName;
  private final String mBdeMethod;
  private final Element mSelection;
  private final Element mFilter;
  private final Element mBdeElement;
  // -1: no maximum
  private final int mMaxNrObjects;
  private final int mFetchSize;

  private List<Element> mBatch;
  private int mIndex;
  private int mDelivered;
  private String mIteratorID;

  public BdeElementIterator(JcaBdeManager iManager, int iMaxNrObjects, int iFetchSize,
          String iBdeName, String iBdeMethod, Element iSelection, Element iFilter)
          throws BdeException {
    this(iManager, iMaxNrObjects, iFetchSize, iBdeName, iBdeMethod, iSelection, iFilter, null);
  }

  public BdeElementIterator(JcaBdeManager iManager, int iFetchSize, BdeSelection iSelection,
          Element iBdeElement, String iBdeName, String iBdeMethod) throws BdeException {
    // This form has no maximum and no filter.
    this(iManager, -1, iFetchSize, iBdeName, iBdeMethod,
            iSelection == null ? null : iSelection.getRoot(), null, iBdeElement);
  }

  private BdeElementIterator(JcaBdeManager iManager, int iMaxNrObjects, int iFetchSize,
          String iBdeName, String iBdeMethod, Element iSelection, Element iFilter,
          Element iBdeElement) throws BdeException {
    mManager = iManager;
    mMaxNrObjects = iMaxNrObjects;
    mFetchSize = iFetchSize;
    mBdeName = iBdeName;
    mBdeMethod = iBdeMethod;
    mSelection = iSelection;
    mFilter = iFilter;
    mBdeElement = iBdeElement;
    fetch();
  }

  public boolean hasNext() throws BdeException {
    // With a maximum of 5 and 5 already delivered, the answer is false and no request is sent.
    if (mMaxNrObjects >= 0 && mDelivered >= mMaxNrObjects) {
      return false;
    }
    // This is a loop because a reply can carry an empty batch together with an iteratorID.
    while (mIndex >= mBatch.size() && mIteratorID != null) {
      fetch();
    }
    return mIndex < mBatch.size();
  }

  public Element nextElement() throws BdeException {
    if (!hasNext()) {
      throw new BdeException("No more elements");
    }
    // The count rises before the element is returned, so the next hasNext sees the new total.
    mDelivered++;
    return mBatch.get(mIndex++);
  }

  private void fetch() throws BdeException {
    BdeRequest request = new BdeRequest(mBdeMethod);
    request.setSelection(mSelection);
    request.setFilter(mFilter);
    request.setBdeElement(mBdeElement);
    request.setIteratorID(mIteratorID);
    int size = mFetchSize;
    // With a fetch size of 100, a maximum of 250 and 200 delivered, the request asks for 50.
    if (mMaxNrObjects >= 0 && mMaxNrObjects - mDelivered < size) {
      size = mMaxNrObjects - mDelivered;
    }
    request.setIteratorFetchSize(size);

    BdeReply reply = mManager.executeBdeCall(mBdeName, mBdeMethod, request);
    // Each fetch replaces the batch and resets the index, so nothing from the previous batch
    // remains reachable.
    mBatch = reply.getBdes();
    mIndex = 0;
    // A null iteratorID marks the last batch, and hasNext stops fetching after it.
    mIteratorID = reply.getControlAttribute("iteratorID");
  }
}
