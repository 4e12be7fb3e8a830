package app.filetransfer;

import timber.log.Timber;

public final class ReceiveWindow {

    public final class Slot {
        public boolean received = false;
        public int next = 0;
        public int prev = 0;
    }

    public Slot[] slots;

    public int head;
    public int tail;
    public int baseSegment = 0;
    public int current=0;
    public int pendingCount = 0;
    public int windowSize = 0;

    public ReceiveWindow(int initialSegment, int maxSize) {
        slots = new Slot[maxSize];

        for( int i = 0; i < slots.length; i++)
        {
            slots[i] = new Slot();
        }

        reset(initialSegment, maxSize);
    }

    /*
    Marks one slot as received and unlinks it from the pending list
     */
    public final synchronized void markReceived(int sequenceId) throws ArrayIndexOutOfBoundsException {
        int segment = sequenceId/(4096*8);
        if(segment < baseSegment)
        {
            Timber.d("SequenceId from old segment so returning. The id :"+sequenceId);
            return;
        }
        sequenceId -= (4096*8*baseSegment);
        pendingCount--;

        slots[sequenceId].received = true;

        if(sequenceId == head && sequenceId == tail)
        {
            // last pending slot, nothing to unlink
        }
        //boundary case
        else if(sequenceId == head)
        {
            //making the next of the prev head as 1st
            //since it would be the new head
            slots[slots[sequenceId].next].prev = -1;
            //the new head would be the next of the older one
            head = slots[sequenceId].next;
        }
        else if (sequenceId == tail)
        {
            //whoever is setting the 'next' of the tail to -2
            //makes sure that windows slots can be increased
            //correctly without any exception
            slots[slots[sequenceId].prev].next = -2;

            //this is make sure that the the pending segments
            //are counted properly
            tail = slots[sequenceId].prev;

        }
        //normal case
        else if (sequenceId > head || sequenceId < tail) {
            slots[slots[sequenceId].next].prev = slots[sequenceId].prev;
            slots[slots[sequenceId].prev].next = slots[sequenceId].next;
        }
    }

    public final synchronized int advanceCurrent() throws ArrayIndexOutOfBoundsException {
        current = slots[current].next;
        return current;
    }

    /*
     * Returns whether the sequenceId was received; ids from old segments or outside the window count as received
     */
    public final synchronized boolean isReceived(int sequenceId) throws ArrayIndexOutOfBoundsException
    {
        if(sequenceId/(4096*8) < baseSegment)
        {
            Timber.d("SequenceId from old segment so returning. The id :"+sequenceId);
            return true;
        }
        sequenceId = sequenceId -(4096*8*baseSegment);

        if(sequenceId < 0 || sequenceId>=windowSize)
        {
            Timber.d("This sequenceId should not yet been received :| ");
            return true;
        }
        return slots[sequenceId].received;
    }

    public final synchronized void resize(int loadFactor, int size) throws ArrayIndexOutOfBoundsException {
        if(size <= slots.length) {
            reset(loadFactor, size);
        }
        else{
            throw new ArrayIndexOutOfBoundsException("The new size must be less or equal to the initialized one");
        }
    }

    public final synchronized int getPendingCount() {
        return pendingCount;
    }

    public final synchronized void reset(int loadFactor, int size) {
        baseSegment = loadFactor;
        head = 0;
        tail = size - 1;
        current = 0;
        pendingCount = size;
        windowSize = size;

        //cases where size is 1
        if (size == 1) {
            {
                slots[0].prev = -1;
                slots[0].next = -2;
                slots[0].received = false;
            }
        } else {
            for(int i=0;i<size;i++)
            {

                slots[i].received = false;
                if(i == head)
                {
                    slots[i].prev = -1;
                    slots[i].next = i + 1;
                }
                else if (i == tail)
                {
                    slots[i].prev = i - 1;
                    slots[i].next = -2;
                }
                //all non bounderies
                else
                {
                    slots[i].prev = i - 1;
                    slots[i].next = i + 1;
                }
            }
        }
    }
}
