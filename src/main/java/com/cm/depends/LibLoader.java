package com.cm.depends;

public class LibLoader {
	
	private boolean mUtilsLoaded = false;
	private String mLibName = null;
	private LibLoadUtils mUtils = null;

	private static LibLoader mInst = new LibLoader();
	
	public static LibLoader getInstance(){
		
		return mInst;
	}
	

	public void loadLibrary(String libName){ 
		
		// Loads when nothing is loaded yet, when another library was loaded last, or when the
		// previous helper reports the library not ok. If load() fails, System.loadLibrary is used
		// instead and mUtils is cleared, so later calls for the same name do not reload.
		if(!mUtilsLoaded || !libName.equals(mLibName) || mUtils != null && !mUtils.isLibraryOk()){
			
			mUtilsLoaded = false;
					
			boolean isLoadOk = true;
			
			mUtils = new LibLoadUtils(libName);
			if(!mUtils.load()){
				
				isLoadOk = false;				
				System.loadLibrary(libName);
			}
			
			mUtilsLoaded = true;
			mLibName = libName;
			mUtils.close();
			
			if(!isLoadOk){
				
		        mUtils = null;
			}
		}
	}

}
