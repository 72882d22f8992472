package com.vallenix.insight.app.conversion;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.core.convert.converter.Converter;

/**
 * This converter is responsible for converting the List instance.
 *
 * @see org.springframework.core.convert.converter.Converter
 */
public class ListToStringConverter implements Converter<List, String> {

    /**
     * Raw List is used as the source type, so any list, whatever its element type, can be written
     * as JSON.
     */
    private final ObjectMapper jsonMapper;

    /**
     * Creates a converter instance.
     */
    public ListToStringConverter(ObjectMapper jsonMapper) {
        this.jsonMapper = jsonMapper;
    }

    /**
     * Converts the given List into JSON String.
     */
    @Override
    public String convert(List source) {
        try {
            return jsonMapper.writer().writeValueAsString(source);
        } catch (JsonProcessingException e) {
            // Converter.convert cannot throw checked exceptions, so the Jackson failure is wrapped
            // and the cause kept.
            throw new RuntimeException("Could not convert the List instance", e);
        }
    }

}
