/*
 * Reads and writes two text formats: flat key=value lines into one map, and sectioned files where
 * a [group] line opens a nested map for the key=value lines after it. Each parser is a chain of
 * overloads: a path becomes a File, a File becomes a FileInputStream, a stream becomes a UTF-8
 * BufferedReader, and the reader overload does the line work. Each layer returns null on null or
 * missing input and on an IOException. The savers print lines through
 * FileStreamUtils.openPrintWriter and report false for empty content or when no writer opens.
 */
package com.iflytek.util.data;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.util.file.FileStreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 处理 Ini 属性文件工具类 
 * 
 *
 */
public final class IniUtils {
    //不允许实例化
    private IniUtils() {
        
    }
    
    /**
     * Charset name given to InputStreamReader by both stream parsers. An unsupported name would
     * raise UnsupportedEncodingException, which is an IOException, and those parsers turn it into
     * null.
     */
    public static final String FORMAT_UTF8 = "utf-8";
    //ini标准格式描述
    public static final String PROPERTY_START_TAG = "[";
    public static final String PROPERTY_END_TAG = "]";
    /**
     * When parsing, only the first occurrence splits a line, so a value may itself contain '='.
     * The savers write key, this tag and value with no spaces around it.
     */
    public static final String SEPARATE_TAG = "=";
    //UTF8 BOM 头信息
    public static final String BOM = "\uFEFF";
    
    /**
     * Character buffer size of 8192 for the BufferedReader built by both stream parsers.
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024 * 8;
    
    /**
     * 读取 ini Key-Value 格式的数据
     * <p>
     * 此方法会将Ini文件中的 Key-Value 放入到 HashMap<String,String>中，
     * 并返回给调用者。 
     * </p>
     * @param path 文件路径
     * @return HashMap<String,String> Key-Value 将放入到 HashMap 中
     * <pre> 
     *   例：
     *   Ini test content: 
     *        key1=value1\r\n
     *        key2=value2\r\n
     *        key3=value3\r\n
     *                  ... ...
     *   
     *   result:
     *        HashMap(key1,value1)
     *        HashMap(key2,value2)
     *        HashMap(key3,value3)
     *        ...    ...
     * </pre>
     * 
     * 内容说明内容中的注释说明以 "#" 开始
     * 
     */
    public static HashMap<String, String> parseKeyValueIni(String path) {
        // TextUtils.isEmpty also covers null. An empty path returns null instead of building a
        // File for it.
        if (null == path || TextUtils.isEmpty(path))
            return null;

        return parseKeyValueIni(new File(path));
    }

    /**
     * 读取 ini Key-Value 格式的数据
     * <p>
     * 此方法会将Ini文件中的 Key-Value 放入到 HashMap<String,String>中，
     * 并返回给调用者。 
     * </p>
     * @param file 
     * @return HashMap<String,String> Key-Value 将放入到 HashMap 中
     * <pre> 
     *   例：
     *   Ini test content: 
     *        key1=value1\r\n
     *        key2=value2\r\n
     *        key3=value3\r\n
     *                  ... ...
     *   
     *   result:
     *        HashMap(key1,value1)
     *        HashMap(key2,value2)
     *        HashMap(key3,value3)
     *        ...    ...
     * </pre>
     * 
     * 内容说明内容中的注释说明以 "#" 开始
     * 
     */
    public static HashMap<String, String> parseKeyValueIni(File file) {
        // A missing path or a directory gives null, while a readable file with no entries gives an
        // empty map, so callers can tell the two apart.
        if (null == file || !file.exists() || !file.isFile())
            return null;

        try {
            // The stream is not closed here; the stream overload closes it in its finally block.
            FileInputStream fis = new FileInputStream(file);
            return parseKeyValueIni(fis);
        } catch (FileNotFoundException e) {
            // Covers the file vanishing or becoming unreadable between the exists check and the
            // open.
            return null;
        }
    }
    
    /**
     * 读取 ini Key-Value 格式的数据
     * <p>
     * 此方法会将Ini文件中的 Key-Value 放入到 HashMap<String,String>中，
     * 并返回给调用者。 
     * </p>
     * @return HashMap<String,String> Key-Value 将放入到 HashMap 中
     * <pre> 
     *   例：
     *   Ini test content: 
     *        key1=value1\r\n
     *        key2=value2\r\n
     *        key3=value3\r\n
     *                  ... ...
     *   
     *   result:
     *        HashMap(key1,value1)
     *        HashMap(key2,value2)
     *        HashMap(key3,value3)
     *        ...    ...
     * </pre>
     * 
     * 内容说明内容中的注释说明以 "#" 开始
     * @param streamIn 输入流，为 null 则返回 null。
     * 
     */
    public  static HashMap<String, String> parseKeyValueIni(InputStream streamIn) {
        if (null == streamIn)
            return null;
        HashMap<String, String> map = null;
        BufferedReader reader = null;
        InputStreamReader isr = null;
        try {
            // Decoding keeps a leading BOM as the character U+FEFF; the reader overload strips it
            // from the first line.
            isr = new InputStreamReader(streamIn, FORMAT_UTF8);
            reader = new BufferedReader(isr, DEFAULT_BUFFER_SIZE);
            // The reader overload already closes the reader. The closes in finally then hit closed
            // objects, which Closeable allows as a no-op, and they still release everything if
            // building the reader failed.
            map = parseKeyValueIni(reader);
        } catch (IOException e) {
            // Only the reader constructors can get here, since the reader overload catches its own
            // IOException and returns null.
            map = null;
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            
            if (null != isr) {
                try {
                    isr.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            
            if(null != streamIn){
                try {
                    streamIn.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        return map;

    }

    /**
     * 读取 ini Key-Value 格式的数据
     * <p>
     * 此方法会将Ini文件中的 Key-Value 放入到 HashMap<String,String>中，
     * 并返回给调用者。 
     * </p>
     * @param iniReader 
     * @return HashMap<String,String> Key-Value 将放入到 HashMap 中
     * <pre> 
     *   例：
     *   Ini test content: 
     *        key1=value1\r\n
     *        key2=value2\r\n
     *        key3=value3\r\n
     *                  ... ...
     *   
     *   result:
     *        HashMap(key1,value1)
     *        HashMap(key2,value2)
     *        HashMap(key3,value3)
     *        ...    ...
     * </pre>
     * 
     * 内容说明内容中的注释说明以 "#" 开始
     * 
     * 传入的BufferedReader将被自动关闭
     */
    public static HashMap<String, String> parseKeyValueIni(BufferedReader iniReader) {
        if (null == iniReader) {
            return null;
        }

        try {
            HashMap<String, String> map = new HashMap<String, String>();
            String line = null;
            int index;
            String key;
            String value;
            // Only the first line is checked for a BOM. The flag is cleared after that line
            // whether or not one was found.
            boolean hasBOM = true;
            while ((line = iniReader.readLine()) != null) {
                // trim removes characters up to ' ', which does not include U+FEFF, so a BOM is
                // still at index 0 for the check below.
                line = line.trim();
                if (hasBOM) {
                    if (line.startsWith(BOM))
                        line = line.substring(1);
                    hasBOM = false;
                }
                // Only lines whose first non-blank character is '#' are comments. A '#' later in a
                // line stays part of the key or value.
                if (line.startsWith("#"))
                    continue;

                // Lines without '=', such as blank lines or [group] headers, are skipped. As a
                // result, a sectioned file read here merges the keys of all groups into one map.
                if (line.contains(SEPARATE_TAG)) {
                    index = line.indexOf(SEPARATE_TAG);
                    // Example: '  name = a=b ' trims to 'name = a=b', the index is 5, the key
                    // becomes 'name' and the value 'a=b'.
                    key = line.substring(0, index).trim();
                    value = line.substring(index + 1).trim();

                    // A line like '=x' has an empty key and is dropped, while an empty value is
                    // stored as an empty string. A repeated key keeps the value from its last
                    // line.
                    if (key.length() > 0) {
                        map.put(key, value);
                    }
                }
            }
            // Returning inside try still runs finally, so the reader is closed before the map
            // reaches the caller.
            return map;
        } catch (IOException e) {
           
        } finally {
            try {
                iniReader.close();
            } catch (IOException e) {
                //ignore
            }
        }
        // Reached only after an IOException while reading; entries read so far are discarded.
        return null;
    }
    
    /**
     * 同上
     * @param path
     * @return
     */
    public static HashMap<String, HashMap<String, String>> parseIni(String path) {
        if (null == path || TextUtils.isEmpty(path))
            return null;
        return parseIni(new File(path));
    }
    
    /**
     * 解析ini格式文件
     * <pre> 例：
     *   Ini test content: 
     *        [group1.xxxxx]
     *        #this is a comment
     *        key1=value1a
     *        key2=value2a
     *        
     *        [group2.xxxxx]
     *        # this is a comment
     *        key1=value1b
     *        key2=value2b
     *                ... ...
     *        
     *        result:
     *             group1.xxxxx  -> HashMap(key1,value1a)
     *                              HashMap(key2,value2a)                       
     *             group2.xxxxx  -> HashMap(key1,value1b)
     *                              HashMap(key2,value2b)  
     *                              ...   ...
     * </pre>
     *
     *@return 无效文件返回null，若只是文件内容为空，则返回一个空的hashmap
     */
    public static HashMap<String, HashMap<String, String>> parseIni(File file) {
        // Same rules as parseKeyValueIni(File): null for a missing path or a directory, and an
        // empty map for a file with no groups.
        if (null == file || !file.exists() || !file.isFile())
            return null;

        try {
            FileInputStream fis = new FileInputStream(file);
            // The FileInputStream is closed by parseIni(InputStream).
            return parseIni(fis);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
    
    /**
     * 解析Assets目录下的 Ini文件
     * @see parseIni
     */
    public static HashMap<String, HashMap<String, String>> parseAssertsIni(Context context,
            String path) {
        
        InputStream streamIn;
        try {
            // path is relative to the assets root, and context must not be null. An asset that
            // cannot be opened gives null.
            streamIn = context.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
        // The asset stream is closed inside parseIni(InputStream).
        return parseIni(streamIn);
    }
    
    
    /**
     * Uses the same decoding, buffering and closing as parseKeyValueIni(InputStream), but passes
     * the reader to the sectioned parser.
     */
    public static HashMap<String, HashMap<String, String>> parseIni(InputStream streamIn){
        
        if (null == streamIn)
            return null;
        HashMap<String, HashMap<String, String>> map = null;
        BufferedReader reader = null;
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(streamIn, FORMAT_UTF8);
            reader = new BufferedReader(isr, DEFAULT_BUFFER_SIZE);
            map = parseIni(reader);
        } catch (IOException e) {
            map = null;
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            
            if (null != isr) {
                try {
                    isr.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            
            if(null != streamIn){
                try {
                    streamIn.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        return map;

    }
    
    /**
     * 同上
     */
    public static HashMap<String, HashMap<String, String>> parseIni(BufferedReader iniReader) {
        if (null == iniReader) {
            return null;
        }
        // The outer key is the group name; the inner map holds that group's key=value pairs.
        HashMap<String, HashMap<String, String>> map = new HashMap<String, HashMap<String, String>>();
        String line;
        int index;
        String key;
        String value;
        // Map of the group currently being filled. It stays null until the first non-empty header,
        // so key lines before any header are dropped.
        HashMap<String, String> temp = null;
        boolean hasBOM = true;
        try {
            while ((line = iniReader.readLine()) != null) {
                line = line.trim();
                // 消除BOM头的影响
                if (hasBOM) {
                    if (line.startsWith(BOM))
                        line = line.substring(1);
                    hasBOM = false;
                }
                if (line.startsWith("#"))
                    continue;

                // A header needs '[' at the start and ']' at the end after trimming. A line such
                // as '[a] # note' is neither a header nor, lacking '=', a key line, so it is
                // ignored.
                if (line.startsWith(PROPERTY_START_TAG) && line.endsWith(PROPERTY_END_TAG)) {
                    // Example: '[net.cfg]' gives group 'net.cfg'. '[]' gives an empty name, which
                    // is ignored and leaves temp on the previous group, so the keys after it go
                    // into that group.
                    String group = line.substring(1, line.length() -1);

                    if (group.length() > 0) {
                        // A group name seen twice gets a fresh empty map that replaces the first
                        // one, so keys from the earlier block are lost.
                        temp = new HashMap<String, String>();
                        map.put(group, temp);
                    }
                } else if(line.contains(SEPARATE_TAG)) {
                    index = line.indexOf(SEPARATE_TAG);
                    key = line.substring(0, index).trim();
                    value = line.substring(index + 1).trim();

                    // Same key rules as the flat parser: empty keys are dropped and the last
                    // duplicate wins within a group.
                    if (key.length() > 0 && null != temp) {
                        temp.put(key, value);
                    }
                }
            }
        } catch (IOException e) {
            // Any read failure discards the whole result, and finally still closes the reader.
            return null;
        } finally {
            try {
                iniReader.close();
            } catch (IOException e) {
                //ignore
            }
        }
        // An empty or comment-only file gives an empty map, not null.
        return map;
    }
    
    /**
     * 保存简单的Ini文件(只有key=value形式)
     */
    public static boolean saveKeyValueIni(Map<String, String> content, String filePath,
            boolean append) {
        // isEmpty covers a null path, and the File overload repeats the content checks.
        if (null == content || content.size() == 0 || TextUtils.isEmpty(filePath)) {
            return false;
        }
        return saveKeyValueIni(content, new File(filePath), append);
    }

    /**
     * 保存简单的Ini文件(只有key=value形式)
     */
    public static boolean saveKeyValueIni(Map<String, String> content, File file, boolean append) {
        if (null == content || content.size() == 0 || file == null) {
            return false;
        }
        
        // A null writer means the file could not be opened. The append flag is passed unchanged to
        // openPrintWriter.
        PrintWriter writer = FileStreamUtils.openPrintWriter(file, append);
        if (null == writer) {
            return false;
        }
        // Lines come out in the map's iteration order, which for a HashMap is unspecified.
        Iterator<?> iter = content.entrySet().iterator();
        StringBuilder builder = new StringBuilder();
        while (iter.hasNext()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
            // One builder is reused; clearing it first keeps the previous line from leaking into
            // this one.
            builder.delete(0, builder.length());

            // Key and value are written as they are. A null becomes the text 'null', and a key
            // containing '=' or a value containing a line break will not read back the same.
            builder.append(entry.getKey());
            builder.append(SEPARATE_TAG);
            builder.append(entry.getValue());
            // println ends each line with the platform line separator, and readLine accepts a
            // newline, a carriage return or both.
            writer.println(builder.toString());
        }
        // PrintWriter keeps write errors to itself rather than throwing, so true means the writer
        // opened and every line was passed to it.
        writer.flush();
        writer.close();
        return true;
    }
    
    /**
     * 保存分块格式的ini 文件
     */
    public static boolean saveHashMapIni(HashMap<String, HashMap<String, String>> content,
            String filePath, boolean append) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        return saveHashMapIni(content, new File(filePath), append);
    }

    /**
     * 保存分块格式的ini 文件
     */
    public static boolean saveHashMapIni(HashMap<String, HashMap<String, String>> content,
             File file, boolean append) {
        if (null == content || content.size() == 0 || file == null) {
            return false;
        }

        PrintWriter writer = FileStreamUtils.openPrintWriter(file, append);
        
        if (writer == null) {
            return false;
        }

        // Each group becomes a '[name]' line followed by its key=value lines, the layout parseIni
        // reads back into nested maps.
        Iterator<?> groupIter = content.entrySet().iterator();
        StringBuilder builder = new StringBuilder();
        while (groupIter.hasNext()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, HashMap<String, String>> group = (Map.Entry<String, HashMap<String, String>>) groupIter.next();
            builder.delete(0, builder.length());
            builder.append(PROPERTY_START_TAG);
            builder.append(group.getKey());
            builder.append(PROPERTY_END_TAG);
            writer.println(builder.toString());
            // A group with an empty map writes only its header line, which parseIni reads back as
            // an empty group.
            HashMap<String, String> groupContent = group.getValue();
            Iterator<?> contentIter = groupContent.entrySet().iterator();
            while (contentIter.hasNext()) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, String> entry = (Map.Entry<String, String>) contentIter.next();
                builder.delete(0, builder.length());
                builder.append(entry.getKey());
                builder.append(SEPARATE_TAG);
                builder.append(entry.getValue());
                writer.println(builder.toString());
            }
        }
        writer.flush();
        writer.close();

        return true;
    }
}
