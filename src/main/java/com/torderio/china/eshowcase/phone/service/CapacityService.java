package com.torderio.china.eshowcase.phone.service;

import java.util.HashMap;

/**
 * Description： CapacityService  
 */
public interface CapacityService {
	/**
	 * getCapacityInfo 获得文件的可使用空间 <br/>
	 * @return HashMap<String,Object>
	 */
	public HashMap<String,Object> getCapacityInfo();
}
