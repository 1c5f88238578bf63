/*
 * Keeps a list of objects spread over an array of fixed-capacity ObjectBuffer blocks, so growing
 * adds blocks instead of copying every element. addElement fills the block at lastBlock and moves
 * on to the next one when it is full. insertElementAt finds the target block through
 * locateInsertBlock and, if that block is full, splits it with splitBlock and retries. remove
 * locates the element through locateBlock and drops a block it leaves empty. Two lookup caches,
 * the found* and insert* fields, hold a block index plus the global index range it covers;
 * operations that shift indices reset them to -1.
 */
package com.zalvavio.foundation;

import java.util.NoSuchElementException;

/**
 * This implementation differs from Java's own Vector implementation in that
 * instead of storing the elements of the Vector in contiguous blocks it stores
 * them in a set of smaller vectors. Each smaller vector may contain up to 
 * blockCapacity elements.
 * <p>
 * Growing the vector adds new blocks instead of copying all elements into a larger
 * array. Locating an index first identifies the containing block; the last located
 * block is cached so that consecutive accesses within it need no search.
 */
public class BlockVector implements ObjectVector{

	/**
	 * Slots past lastBlock hold empty buffers created in advance, so appends can move forward
	 * without allocating.
	 */
	private ObjectBuffer[] blocks;
	/**
	 * Block that receives appends; blocks after it are expected to be empty.
	 */
	private int lastBlock=0;
	private int blockCapacity;
	/**
	 * Total number of elements across all blocks.
	 */
	int size=0;

	/**
	 * Insert-lookup cache: block index, first global index (inclusive) and end (exclusive); -1
	 * means no cached block.
	 */
	private int insertBlock= -1;
	private int insertStart= -1;
	private int insertEnd= -1;

	/**
	 * Read/remove-lookup cache with the same layout; foundStart is inclusive and foundEnd
	 * exclusive.
	 */
	private int foundBlock= -1;
	private int foundStart= -1;
	private int foundEnd= -1;

	/**
	 * Defaults to 50 elements per block and one initial block.
	 */
	public BlockVector() {
		this(50,1);
	}
	
	public BlockVector(int bucketSize) {
		this(bucketSize,1);
	}

	public BlockVector(int aSizeOfBucket, int aInitialBuckets) {
		blockCapacity= aSizeOfBucket;
		blocks= new ObjectBuffer[aInitialBuckets];
		for (int count=0; count < blocks.length; count++)
			blocks[count]=new ObjectBuffer(this,blockCapacity);

	}

	/**
	 * Index 0 goes straight to block 0; other indices are resolved by locateBlock, which sets
	 * foundBlock and returns the position inside that block.
	 */
	public Object remove(int aIndex)
	{
		if (aIndex >= size) throw new ArrayIndexOutOfBoundsException(aIndex);
		int localVectorIndex=aIndex;
		
		// Take a short-cut if the user is removing the first or last element
		if (aIndex == 0)
		{
			foundBlock=0;
			foundStart=0;
			foundEnd=blocks[foundBlock].size();
		}
		else if (aIndex == size)
		{
			foundBlock=lastBlock;
			foundStart=size-blocks[foundBlock].size();
			foundEnd=size;
			foundBlock=(size-localVectorIndex);
		}
		else
			localVectorIndex=locateBlock(aIndex);
			
		Object returnObject=null;
		if (foundBlock != -1)
		{
			returnObject=blocks[foundBlock].removeAt(localVectorIndex);
			// Removing a block shifts the later blocks down by one, so lastBlock is moved down
			// with them.
			if (blocks[foundBlock].isEmpty() && lastBlock != foundBlock && blocks.length > 1)
			{
				removeBlock(foundBlock);
				lastBlock--;
			}
		}
		
		if (foundBlock != -1)
		{
			// The cached range ends one earlier because its block lost an element; the insert
			// cache is dropped because positions have shifted.
			size--;
			foundEnd--;
			insertBlock=-1;
		}
		else
			System.out.println("Not found !");
			
		return returnObject;
	}
	
	public int size()
	{
		return size;
	}
	
	/**
	 * Example: with 5 blocks where only the first two hold elements, lastEmpty stops at 1 and the
	 * array is cut to 2 blocks; when only block 0 is non-empty, the array keeps its length.
	 */
	public void trimToSize()
	{
		// Set to last non-empty block and shrink array if necessary
		int lastEmpty=blocks.length-1;
		while(blocks[lastEmpty].isEmpty() && lastEmpty != 0)
			lastEmpty--;
		lastBlock=lastEmpty;
			
		if (lastEmpty > 0 && lastEmpty < blocks.length-1){
			ObjectBuffer[] tmp= new ObjectBuffer[lastEmpty+1];
			System.arraycopy(blocks,0,tmp,0,lastEmpty+1);
			blocks=tmp;
		}
	}
	
	public Object get(int aIndex)
	{
		if (aIndex >= size) throw new ArrayIndexOutOfBoundsException(aIndex);
		return (elementAt(aIndex));
	}
	
	public Object elementAt(int aIndex) {
		
		if (aIndex >= size()) throw new ArrayIndexOutOfBoundsException(aIndex);
		int localVectorIndex= locateBlock(aIndex);
		if (foundBlock != -1)
			return blocks[foundBlock].get(localVectorIndex);
		else
			return null;
	}

	public Object lastElement()
	{
		if (size() == 0)
			throw new NoSuchElementException();
			
		try	{
			return elementAt(size-1);
		} catch(ArrayIndexOutOfBoundsException ex) {
			if(size != 0) System.out.println("Here we go");
			return null;
		}
	}

	public void removeElementAt(int aIndex) {
		if (aIndex >= size()) throw new ArrayIndexOutOfBoundsException(aIndex);
		remove(aIndex);
		insertBlock= -1;
	}

	/**
	 * Leaves a single fresh block and resets size, lastBlock and both caches.
	 */
	public void removeAllElements() {
		
        for (int count=0; count < blocks.length; count++) {
            blocks[count].clear();
            blocks[count]= null;
        }

        blocks= new ObjectBuffer[1];
        blocks[0]= new ObjectBuffer(this,blockCapacity);
		size=0;
		insertBlock= -1;
		foundBlock= -1;
		lastBlock=0;
	}

	/**
	 * Adds the sizes of earlier blocks to the in-block match position; for example, blocks holding
	 * 3 and 4 elements with a match at position 1 of the second block give 3 + 1 = 4.
	 */
	public int indexOf(Object o)
	{
		int _size=0;
		
		for (int _currentBlock = 0; _currentBlock <= lastBlock; _currentBlock++) {
			ObjectBuffer _block = blocks[_currentBlock];
			if(_block.isEmpty())continue;
			int i=_block.indexOf(o);
			if(i != -1){
				return (_size+i);
			}
			_size+=_block.size();
		}

		return -1;
	}
	
	/**
	 * When the array has no block after a full lastBlock, it is grown by 10 new empty blocks and
	 * the old blocks are copied over.
	 */
	public void addElement(Object aObject) {
		if (blocks[lastBlock].isFull()){
            lastBlock++;
            if (lastBlock == blocks.length){
                ObjectBuffer[] tmp= new ObjectBuffer[blocks.length+10];
                System.arraycopy(blocks,0,tmp,0,blocks.length);
                for (int count=blocks.length; count < tmp.length; count++)
					tmp[count]=new ObjectBuffer(this,blockCapacity);
                blocks=tmp;
            }
		}
		blocks[lastBlock].add(aObject);
		size++;
	}

	/**
	 * Appending (anIndex == size) is delegated to addElement; index 0 targets block 0 directly;
	 * any other index is resolved by locateInsertBlock.
	 */
	public void insertElementAt(Object aObject, int anIndex) {
		
		if (anIndex > size && size > 0)
			throw new ArrayIndexOutOfBoundsException(anIndex + " > " + size);

		int localVectorIndex= anIndex;
		// Take a short-cut if appending
		if (anIndex == size) {
			addElement(aObject);
			return;
		}
		// Force insertion into first block if possible
		else if (anIndex == 0)
		{
			insertBlock=0;
			insertStart=0;
			insertEnd= blocks[0].size();
		}
		else
			localVectorIndex= locateInsertBlock(anIndex);

		// splitBlock clears the insert cache, so the recursive call looks up the block again in
		// the new layout.
		if (insertBlock != -1)
			if (blocks[insertBlock].isFull()) {
				splitBlock(insertBlock);
				insertElementAt(aObject,anIndex);
			} else {	
				blocks[insertBlock].insertAt(aObject,localVectorIndex);
				insertEnd++;
				// Blocks after this one now start one index later, so the lookup cache is stale.
				foundBlock= -1;
				if (insertEnd > blockCapacity)
					insertBlock= -1;
                size++;
			}

	}


	/**
	 * The range is inclusive, and each removal shifts later elements down, so removing aFirstIndex
	 * repeatedly takes the whole range; for example, (2,4) removes three elements.
	 */
	public void removeRange(int aFirstIndex, int aLastIndex)
	{
		if (aFirstIndex > size()) 
			throw new IndexOutOfBoundsException(aFirstIndex + " >= " + size);
		if (aLastIndex > size()) 
			throw new IndexOutOfBoundsException(aLastIndex + " >= " + size);
			
		for (int index=aFirstIndex; index <= aLastIndex; index++)
			remove(aFirstIndex);
		
	}
	
	/**
	 * Collects the inclusive range in order, removing each element from the vector as it is taken.
	 */
	public Object[] getRange(int aFirstIndex, int aLastIndex)
	{
		if (aFirstIndex > size()) 
			throw new IndexOutOfBoundsException(aFirstIndex + " >= " + size);
		if (aLastIndex > size()) 
			throw new IndexOutOfBoundsException(aLastIndex + " >= " + size);
			
		Object[] returnValues = new Object[(aLastIndex - aFirstIndex) + 1];
		int pos=0;
		for (int index=aFirstIndex; index <= aLastIndex; index++)
		{	
			returnValues[pos] = remove(aFirstIndex);
			pos++;
		}
		
		return returnValues;
		
	}
		
	/**
	 * Moves the upper part of the block into a new buffer placed right after it; for example, a
	 * full 50-element block keeps 25 and moves 25. The new buffer's capacity equals the old
	 * block's element count.
	 */
	private void splitBlock(int aGivenBlock) {
		
		ObjectBuffer _oldBlock= blocks[aGivenBlock];
		ObjectBuffer _newBlock= new ObjectBuffer(this,_oldBlock.size());

		// For an odd size the new block takes the extra element.
		int _keep= _oldBlock.size()/2;
		int _move= _oldBlock.size() - _keep;
		System.arraycopy(ObjectBuffer.elementsOf(_oldBlock),
					_keep,
					ObjectBuffer.elementsOf(_newBlock),
					0,
					_move);
	
		for (int count=_keep; count < _oldBlock.size(); count++)
			ObjectBuffer.elementsOf(_oldBlock)[count]=null;
		
		ObjectBuffer.setCount(_oldBlock,_keep);
		ObjectBuffer.setCount(_newBlock,_move);

		ObjectBuffer[] _tmpBlocks= new ObjectBuffer[blocks.length + 1];
	
		// Rebuilds the array one slot longer in three cases: the split block is last, first, or in
		// the middle; in each case the new block lands at aGivenBlock + 1.
		if (aGivenBlock + 1 == blocks.length)
		{
			System.arraycopy(blocks,0,_tmpBlocks,0,aGivenBlock + 1);
			_tmpBlocks[aGivenBlock + 1]= _newBlock;
		}
		else if(aGivenBlock == 0)
		{
			_tmpBlocks[0]=blocks[0];
			_tmpBlocks[1]= _newBlock;
			System.arraycopy(blocks,aGivenBlock+1,_tmpBlocks,aGivenBlock + 2,blocks.length-(aGivenBlock + 1));
		}
		else
		{
			System.arraycopy(blocks,0,_tmpBlocks,0,aGivenBlock+1);
			_tmpBlocks[aGivenBlock + 1]= _newBlock;
			System.arraycopy(blocks,aGivenBlock+1,_tmpBlocks,aGivenBlock + 2,blocks.length-(aGivenBlock + 1));
		}		
		
		blocks=_tmpBlocks;
		// One more block now sits at or before the append position, so lastBlock moves up by one.
		lastBlock++;
		foundBlock= -1;
		insertBlock= -1;
		
	}


	/**
	 * Builds an array one slot shorter that omits aGivenBlock and keeps the order of the remaining
	 * blocks.
	 */
	private void removeBlock(int aGivenBlock) {
		
		ObjectBuffer[] _tmpBlocks= new ObjectBuffer[blocks.length -1];
		
		// Copy
		if (aGivenBlock == 0)
			System.arraycopy(blocks,1,_tmpBlocks,0,_tmpBlocks.length);
		else if (aGivenBlock < _tmpBlocks.length) {
			
			System.arraycopy(blocks,0,_tmpBlocks,0,aGivenBlock);
			System.arraycopy(blocks,aGivenBlock+1,_tmpBlocks,aGivenBlock,_tmpBlocks.length-aGivenBlock);
		}
		else
			System.arraycopy(blocks,0,_tmpBlocks,0,_tmpBlocks.length);
			
		blocks=_tmpBlocks;
	}

	
	/**
	 * On a cache hit, returns the offset inside the cached block. Otherwise it walks the blocks
	 * from 0, subtracting each block's size until the index falls inside one, then records that
	 * block's range. If no block matches, insertBlock stays -1.
	 */
	private int locateInsertBlock(int aGivenIndex) {
		
		if (insertBlock != -1 && aGivenIndex >= insertStart && aGivenIndex < insertEnd){
			return (aGivenIndex - insertStart);
		}
		else 
			insertBlock= -1;
		int _localVectorIndex= aGivenIndex;
		int _currentBlock=0;
		while (insertBlock == -1 && _currentBlock <= lastBlock)
		{
			if (_localVectorIndex < blocks[_currentBlock].size())
			{
				insertStart= aGivenIndex - _localVectorIndex;
				insertEnd= insertStart + blocks[_currentBlock].size();
				insertBlock= _currentBlock;
				continue;
				
			}
			else
				_localVectorIndex -= blocks[_currentBlock].size();		
			_currentBlock++;
		}
		
		return _localVectorIndex;
	}
	
	/**
	 * On a cache hit, returns the offset directly. For the last element (size - 1), it skips
	 * trailing empty blocks and returns the last slot of lastBlock. Any other index is found by
	 * walking the blocks.
	 */
	private int locateBlock(int aGivenIndex) {
		
		if (foundBlock != -1 && aGivenIndex >= foundStart && aGivenIndex < foundEnd) {
			return (aGivenIndex - foundStart);
		}
		else 
			foundBlock= -1;
			
		int _localVectorIndex= aGivenIndex;
		
		if (aGivenIndex == size-1)	// Accessing the end of the vector
		{
			while(blocks[lastBlock].isEmpty() && lastBlock > 0)
				lastBlock--;
			_localVectorIndex=blocks[lastBlock].size()-1;
			foundBlock=lastBlock;
			foundStart= aGivenIndex - blocks[lastBlock].size()+1;
			foundEnd= aGivenIndex;
			if(foundEnd > blockCapacity)foundEnd = blockCapacity;
		}
		else
		{
			// Example: for blocks holding 3 and 4 elements, index 5 becomes 5 - 3 = 2 < 4, so the
			// result is block 1, position 2, with foundStart 3 and foundEnd 7.
			int _currentBlock = 0;
			while (foundBlock == -1 && _currentBlock <= lastBlock)
			{
				if (_localVectorIndex < blocks[_currentBlock].size()) {
					foundStart= aGivenIndex - _localVectorIndex;
					foundEnd= foundStart + blocks[_currentBlock].size();
					foundBlock= _currentBlock;
					continue;
				}
				else
					_localVectorIndex -= blocks[_currentBlock].size();		
				_currentBlock++;
			}
		}
		return _localVectorIndex;
	}

}
