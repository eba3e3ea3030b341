package com.evsania.hcreditshort.business.file;

/**
 * 已注册, 暂无调用方
 */
public interface FileService {
}
