package com.bravelor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MappingStuct {
	
	public static class MappingMethodStruct {
		
		private String mClassName;
		
		public static class MethodSymbol {
			private String mMethodName;
			private String mParamsAndReturn;
			private String mProguardMethodName;
		}
		/**
		 * Keyed by original name plus the mapping's own signature text, e.g. "foo(int)void".
		 */
		private HashMap<String, MethodSymbol> mProguardedMethods = new HashMap<String, MethodSymbol>();
		
		public String getClassName() {
			return mClassName;
		}

		/**
		 * filter by methodname and params and return type.
		 * @return the matching <code>MethodSymbol</code>, or <code>null</code> if none is found.
		 */
		public MethodSymbol getMethodSymbol(String methodnameAndParamsAndReturnType) {
			return mProguardedMethods.get(methodnameAndParamsAndReturnType);
		}
		
		/**
		 * filter by just method name.
		 */
		public String getMethodName(String proguardMethodName) {
			Set<Map.Entry<String, MethodSymbol>> set = mProguardedMethods.entrySet();
			for (Iterator<Map.Entry<String, MethodSymbol>> iterator = set.iterator(); iterator.hasNext();) {
				Map.Entry<String, MethodSymbol> entry = iterator.next();
				MethodSymbol methodSymbol = entry.getValue();
				if (methodSymbol.mProguardMethodName.equals(proguardMethodName)) {
					return methodSymbol.mMethodName;
				}
			}
			return proguardMethodName;
		}
	}

	// proguard classname : struct
	private HashMap<String, MappingMethodStruct> mProguardedClasses = new HashMap<String, MappingMethodStruct>();
	
	public MappingMethodStruct getMappingMethodStruct(String proguardClassName) {
		return mProguardedClasses.get(proguardClassName);
	}

	public void parseMappingFile(File mappingFile) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(mappingFile));
		MappingMethodStruct lastMappingMethodStruct = null;
		for (String line = null;;) {
			line = reader.readLine();
			if (line == null) break;
			if (line.endsWith(":")) {
				// "com.x.Foo -> a.b:" gives parts "com.x.Foo" and "a.b"; a header naming a class
				// already seen replaces the earlier entry.
				String[] parts = line.substring(0, line.length()-1).split(" -> ");
				String proguardClassName = parts[1];
				String className = parts[0];
				MappingMethodStruct mappingMethodStruct = new MappingMethodStruct();
				mappingMethodStruct.mClassName = className;
				mProguardedClasses.put(proguardClassName, mappingMethodStruct);
				lastMappingMethodStruct = mappingMethodStruct;
				continue ;
			}
			else if (line.startsWith(" ") && !line.trim().startsWith("#")) {
				// Member lines attach to the most recent class header, so they must follow one. R8's
				// "# {...}" comment lines under a class are skipped.
				String[] parts = line.trim().split(" -> ");
				String method = parts[0];
				if (method.contains("(") && method.contains(")")) {
					String[] methodParts = method.split(" ");
					String returnTypeAndPosition = methodParts[0];
					String methodNameAndParams = methodParts[1];
					String[] returnTypes = returnTypeAndPosition.split(":");
					// The last ':' field drops any line-number prefix, leaving "void".
					String returnType = returnTypes[returnTypes.length-1];

					// filter by methodname and params and return type.
					String proguardMethodName = parts[1];
					String paramsAndReturnType = methodNameAndParams.substring(methodNameAndParams.indexOf("("), methodNameAndParams.indexOf(")")+1) + returnType;
					String methodName = methodNameAndParams.substring(0, methodNameAndParams.indexOf("("));
					MappingMethodStruct.MethodSymbol methodSymbol = new MappingMethodStruct.MethodSymbol();
					methodSymbol.mParamsAndReturn = paramsAndReturnType;
					methodSymbol.mMethodName = methodName;
					methodSymbol.mProguardMethodName = proguardMethodName;
					// Methods with the same original name and signature overwrite each other.
					lastMappingMethodStruct.mProguardedMethods.put(methodName + paramsAndReturnType, methodSymbol);
				}
			}
		}
		reader.close();
	}
}
