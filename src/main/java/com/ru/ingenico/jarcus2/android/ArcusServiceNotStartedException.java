package com.ru.ingenico.jarcus2.android;

/**
 * Исключение, которое генерируется, когда сервис Arcus сервера
 * не был запущен, а приложение попытается обратиться к сервису.
 */
public class ArcusServiceNotStartedException extends Exception {
	
}
