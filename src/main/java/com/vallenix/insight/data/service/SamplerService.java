/*
 * Runs job and node sampling on Spring's async executor, each method delegating to its Mongo
 * sampling service for the given sample date. Any exception is caught and logged, and both paths
 * return a completed future holding 0. The future therefore tells a caller that sampling finished,
 * not whether it succeeded.
 */
package com.vallenix.insight.data.service;

import com.vallenix.insight.mongo.JobSampleMongoService;
import com.vallenix.insight.mongo.NodeSampleMongoService;

import java.util.Date;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;

@Service
public class SamplerService {
	private static final Logger log = LoggerFactory.getLogger(SamplerService.class);

	@Autowired
	private JobSampleMongoService jobSampleMongoService;
	@Autowired
	private NodeSampleMongoService nodeSampleMongoService;

	@Async
	public Future<Integer> sampleJobs(Date sampleDate, Date previousRun) {
		try {
			log.trace("Started sampling jobs");

			// Job sampling also receives the previous run date, which node sampling does not pass
			// on.
			jobSampleMongoService.createSamples(sampleDate, previousRun);

			log.trace("Finished sampling jobs");
			return new AsyncResult<>(0);
		} catch (Exception e) {
			log.error("Caught exception while sampling jobs", e);
		}

		return new AsyncResult<>(0);
	}

	@Async
	public Future<Integer> sampleNodes(Date sampleDate, Date previousRun) {
		try {
			log.trace("Started sampling nodes");

			nodeSampleMongoService.createSamples(sampleDate);

			log.trace("Finished sampling nodes");
			return new AsyncResult<>(0);
		} catch (Exception e) {
			log.error("Caught exception while sampling nodes", e);
		}

		return new AsyncResult<>(0);
	}
}
