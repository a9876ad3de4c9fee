package com.bravelor.debugtrace;

import com.bravelor.util.MappingStuct;
import com.bravelor.util.MappingStuct.MappingMethodStruct;

import java.util.ArrayList;

class Convertor {

	/**
	 * Read-only after construction; every lookup in this class goes through it.
	 */
	MappingStuct mMappingStuct;

	public Convertor(MappingStuct mappingStuct) {
		mMappingStuct = mappingStuct;
	}

	public String covert(String line) {
		String[] parts = line.split("\t");
		// Fields are pointer, class, method, signature, file and an optional sixth position field;
		// any other count stops with an Error.
		if (parts.length != 5 && parts.length != 6) {
			throw new Error();
		}
		String pointer = parts[0];
		String proguardClassName = parts[1].replace('/', '.');
		// A class written as "La/b;" becomes "a.b" here, which matches the map's key form.
		if (proguardClassName.startsWith("L") && proguardClassName.endsWith(";")) {
			proguardClassName = proguardClassName.substring(1, proguardClassName.length()-1);
		}
		String proguardMethodName = parts[2];
		String proguardParamsAndReturnType = parts[3].replace('/', '.');
		String codeFileName = parts[4];
		String codeLinePosition = "";
		if (parts.length == 6) {
			codeLinePosition = parts[5];
		}

		MappingMethodStruct mappingMethodStruct = mMappingStuct.getMappingMethodStruct(proguardClassName);
		if (mappingMethodStruct != null) {
			// The output class is the bare original name in '/' form, e.g. "com/x/Foo", with no
			// 'L' or ';' around it.
			String className = mappingMethodStruct.getClassName().replace('.', '/');
			// check method name
			String methodName = mappingMethodStruct.getMethodName(proguardMethodName);

			// For example "(I[La.b;)V", with "a.b" mapped to "com.x.Foo", comes back as
			// "(I,[Lcom/x/Foo;)V".
			String paramsAndReturnType = getParamsAndReturnType(proguardParamsAndReturnType).replace('.', '/');
			// covert
			return pointer + "\t" +
					className + "\t" +
					methodName + "\t" +
					paramsAndReturnType + "\t" +
					codeFileName + (parts.length == 6 ? "\t" + codeLinePosition : "");
		}
		return line;
	}

	/**
	 * convert the class names in proguard's params and return type to the original class names from the mapping.
	 */
	public String getParamsAndReturnType(String proguardParamsAndReturnType) {
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		int openIndex = proguardParamsAndReturnType.indexOf("(");
		int closeIndex = proguardParamsAndReturnType.indexOf(")");
		// A gap above one means the parentheses hold at least one character; "()V" skips straight
		// to the return type.
		if (closeIndex - openIndex > 1) {
			String proguardParams = proguardParamsAndReturnType.substring(openIndex+1, closeIndex);
			String[] proguardParamsParts = splitProguardParams(proguardParams);
			if (proguardParamsParts != null) {
				boolean isAddedParam = false;
				for (String proguardParamsPart : proguardParamsParts) {
					// Parameters are joined with ',', unlike the bare concatenation used in a
					// descriptor.
					String param = proguardType2ClassName(proguardParamsPart);
					if (isAddedParam) {
						sb.append(",");
					}
					sb.append(param);
					isAddedParam = true;
				}
			}
		}
		sb.append(")");
		// Everything after ')' is the return type, so "V" stays "V" and "La.b;" is looked up.
		String proguardReturnType = proguardParamsAndReturnType.substring(closeIndex+1);
		String returnType = proguardType2ClassName(proguardReturnType);
		sb.append(returnType);
		return sb.toString();
	}

	/**
	 * Splits a descriptor parameter list into one string per type, e.g. "I[[JLa.b;" gives "I",
	 * "[[J", "La.b;".
	 */
	private String[] splitProguardParams(String proguardParams) {
		final int STATE_NORMAL = 0;
		final int STATE_OBJECT = 1;
		int state = STATE_NORMAL;
		ArrayList<String> params = new ArrayList<String>();
		int preIndex = 0;
		for (int i=0; i<proguardParams.length(); i++) {
			char c = proguardParams.charAt(i);
			switch (state) {
			case STATE_NORMAL:
				if (c == 'L') {
					state = STATE_OBJECT;
				} else if (c == '[') {
					
				} else if (c == 'Z' || c == 'B' || c == 'C' || c == 'S' || c == 'I' || c == 'J' || c == 'F' || c == 'D') {
					params.add(proguardParams.substring(preIndex, i+1));
					preIndex = i + 1;
				}
				break;
			// Inside a class name, letters such as 'I' or 'J' are part of the name and do not end
			// a type.
			case STATE_OBJECT:
				if (c == ';') {
					state = STATE_NORMAL;
					params.add(proguardParams.substring(preIndex, i+1));
					preIndex = i + 1;
				}
				break;
			default:
				break;
			}
		}
		return params.toArray(new String[0]);
	}

	/**
	 * return '.' devided java type.
	 */
	private String proguardType2ClassName(String proguardType) {
		String proguardClassName = proguardType;
		boolean is2ed = false;
		// A trailing ';' alone is enough to treat the text as a class name to look up.
		if (proguardClassName.endsWith(";")) {
			proguardClassName = proguardType.substring(0, proguardType.length()-1);
			is2ed = true;
		}
		// Peels every leading '[' and then one 'L', so "[[La;" leaves a bare "a" for the lookup.
		while (true) {
			if (proguardClassName.startsWith("L")) {
				proguardClassName = proguardClassName.substring(1);
				is2ed = true;
				break ;
			} else if (proguardClassName.startsWith("[")) {
				proguardClassName = proguardClassName.substring(1);
				is2ed = true;
				continue ;
			}
			break;
		}
		// Only primitive codes such as "I" or "V" reach this branch.
		if (!is2ed) {
			// if is normal java type.
			return proguardType.replace('/', '.');
		} else {
			MappingMethodStruct mappingMethodStruct = mMappingStuct.getMappingMethodStruct(proguardClassName);
			String className;
			if (mappingMethodStruct != null) {
				className = mappingMethodStruct.getClassName();
				// replace in proguard type, at the name's own place before the ';'.
				int classNameIndex = proguardType.lastIndexOf(proguardClassName);
				className = proguardType.substring(0, classNameIndex) + className + proguardType.substring(classNameIndex + proguardClassName.length());
			} else {
				// Unmapped types keep their brackets, 'L' and ';' too.
				className = proguardType;
			}
			// replace '/' to '.'
			return className.replace('/', '.');
		}
	}
}
