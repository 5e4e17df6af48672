/*
 * Keeps a lazily created singleton with 16 slots, each holding at most one pool of BitmapData
 * objects with fixed width, height and bpp. A request for a location returns the existing pool
 * when its recorded dimensions match. Otherwise the old pool is cleared, and a new one is built
 * and stored in that slot. Each pool hands out objects through the pool library and is registered
 * with its controller.
 */
package com.dallaria.decoder;

import java.util.ArrayList;
import java.util.List;

import nf.fr.eraasoft.pool.ObjectPool;
import nf.fr.eraasoft.pool.PoolException;
import nf.fr.eraasoft.pool.PoolSettings;
import nf.fr.eraasoft.pool.PoolableObjectBase;
import nf.fr.eraasoft.pool.impl.PoolControler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapDataPoolManager {
	
	final Logger logger = LoggerFactory.getLogger(this.getClass());

	static final int DEFAULT_CAPACITY = 16; // 채널수
	
	private static BitmapDataPoolManager self = null;
	private List<BitmapDataPool> bitmapDataPools;
	
	private BitmapDataPoolManager() {
		// initialize array with null
		bitmapDataPools = new ArrayList<BitmapDataPool>(DEFAULT_CAPACITY);
		// Filling with nulls makes indices 0..15 valid for get and set; any other location throws
		// IndexOutOfBoundsException.
		for (int i=0; i<DEFAULT_CAPACITY; i++) bitmapDataPools.add(null);
	}

	public static BitmapDataPoolManager getInstance() {
		if (self == null) {
			self = new BitmapDataPoolManager();
		}
		return self;
	}

	private BitmapDataPool initBitmapDataPool(final int location, int width, int height, int bpp) {
		// if bitmapDataPool exist on this location, just delete it
		destroyBitmapDataPool(location);
		
		BitmapDataPool bitmapDataPool = new BitmapDataPool(width, height, bpp);
		
		bitmapDataPools.set(location, bitmapDataPool);
		
		return bitmapDataPool;
	}

	public BitmapDataPool getBitmapDataPool(int location, int width, int height, int bpp) {
		BitmapDataPool bitmapDataPool = bitmapDataPools.get(location);
		if (bitmapDataPool == null) {
			bitmapDataPool = initBitmapDataPool(location, width, height, bpp);
		} else {
			// Example: a slot holding 640x360 at 32 bpp, asked for 640x480 at 32 bpp, has a
			// differing height, so a new pool replaces it.
			if (bitmapDataPool.getWidth() != width || bitmapDataPool.getHeight() != height || bitmapDataPool.getBpp() != bpp) {
				bitmapDataPool = initBitmapDataPool(location, width,
						height, bpp);
			}
		}
		
		return bitmapDataPool;
	}
	
	/**
	 * 해당 위치의 bitmap pool 을 제거한다.
	 * @param location
	 */
	private void destroyBitmapDataPool (int location) {
		logger.info("destroyBitmapDataPool at {}", location);
		BitmapDataPool bitmapDataPool = bitmapDataPools.get(location);
		if (bitmapDataPool != null) {
			// Clears the objects held by the pool built from these settings, then empties the
			// slot.
			bitmapDataPool.poolSetting.clearCurrentPool();
			bitmapDataPools.set(location, null);
		}
	}
	
	/**
	 * 해당 위치의 bitmap pool 을 돌려 준다.
	 * @param location
	 * @return
	 */
	public BitmapDataPool getBitmapDataPool(int location) {
		// Returns null when no pool was created at this location or it was destroyed.
		return bitmapDataPools.get(location);
	}
	
	/**
	 * bitmapDate POJO 를 생성하는 pool
	 */
	public class BitmapDataPool {
		/**
		 * The setters change these recorded values, which the manager compares against; make uses
		 * the constructor's final parameters, so the objects it creates keep the original size.
		 */
		private int width; // fixed size bitmap
		private int height; // fixed size bitmap
		private int bpp;
		
		private PoolSettings<BitmapData> poolSetting;
		private ObjectPool<BitmapData> bitmapPool;
		
		public BitmapDataPool(final int width, final int height, final int bpp) {
			this.width = width;
			this.height = height;
			this.bpp = bpp;

			poolSetting = new PoolSettings<BitmapData>(
					new PoolableObjectBase<BitmapData>() {
						
						/**
						 * activate method is called just before sent pooled
						 * BitmapData usable. No need?
						 */
						@Override
						public void activate(BitmapData obj) throws PoolException {
						}
						
						// Called first time
						@Override
						public BitmapData make() throws PoolException {
							// Every pooled object gets a freshly allocated bitmap of the
							// constructor's size and depth.
							return new BitmapData(width, height, bpp);
						}
						
						@Override
						public void destroy(BitmapData obj) {
							super.destroy(obj);
						}
						
					});
			// Each pool is configured with a minimum of 2 and a maximum of 6 objects.
			poolSetting.min(2).max(6);
			bitmapPool = poolSetting.pool();			
			poolSetting.debug(true);
			// Registers these settings with the library's pool controller.
			PoolControler.addPoolSettings(poolSetting);		
		}
		
		public ObjectPool<BitmapData> pool() {
			return bitmapPool;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public int getBpp() {
			return bpp;
		}

		public void setBpp(int bpp) {
			this.bpp = bpp;
		}
		
		
	} // BitmapDataPool
	
		
}
